package lannotro.tagmanager.sdk;

public enum TagErrorCode {
    NO_NETWORK("No network connection"),
    INVALID_SITE_ID("Invalid 'siteId'"),
    SERVER_ERROR("Unable to contact server, please contact Acme Tracking team for support"),
    UNEXPECTED_ERROR("An unexpected error has occurred");

    final String description;

    TagErrorCode(String description) {
        this.description = description;
    }

    /**
     * Prints the description instead of the constant name, e.g. NO_NETWORK prints "No network
     * connection".
     */
    @Override
    public String toString() {
        return this.description;
    }

}
