package ge.devtool.app.storage

/**
 * The process-wide redactor. Every behavior lives on [SecretRedactor]; see it for the full contract.
 */
object SecretRedaction : SecretRedactor()
