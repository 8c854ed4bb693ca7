package secrets;

import java.io.File;
import java.util.List;

public interface FileLabeler {

    /**
     * Labels one file; joinLabels merges several such labels into one string.
     */
    String labelFor(File p);

    boolean isSupported(File p);

    String joinLabels(List<String> labels);

}
