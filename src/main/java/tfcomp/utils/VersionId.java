package tfcomp.utils;

import java.io.Serializable;

/**
 * Version of a TFCompanion installation,
 * kept serialized in the file init/VersionId
 */
public class VersionId implements Serializable {

    /**
     * Fixed, so init/VersionId stays readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String buildString;

    public VersionId(String buildString) {
        this.buildString = buildString;
    }

    public String getBuildString() {
        return buildString;
    }
}
