package ge.devtool.app.model

/** An event published on [secrets.EventBus]; callers' events implement it. */
interface AppEvent
