package app.model;

/**
 * Immutable pair of codes and names for one application; equals compares all four fields.
 */
public final class AppInfo {
    public final int code;
    public final String packageName;
    public final String shortName;
    public final int extraCode;

    /**
     * Représente les informations d’une application.
     *
     * @param code numéro associé à l’application
     * @param shortName nom court utilisé pour l’identification
     * @param packageName nom complet du paquet Android
     * @param extraCode second numéro associé à l’application
     */
    public AppInfo(int code, String shortName, String packageName, int extraCode) {
        this.shortName = shortName;
        this.packageName = packageName;
        this.code = code;
        this.extraCode = extraCode;
    }

    /**
     * Compare deux instances AppInfo pour l’égalité.
     *
     * @param obj l’objet à comparer avec cette instance
     * @return true si les deux objets représentent la même application, false sinon
     */
    @Override
    public final boolean equals(Object obj) {
        // A null name on this instance throws NullPointerException here. A null or non-AppInfo
        // argument gives false.
        return obj instanceof AppInfo
                && this.shortName.equals(((AppInfo) obj).shortName)
                && this.packageName.equals(((AppInfo) obj).packageName)
                && this.code == ((AppInfo) obj).code
                && this.extraCode == ((AppInfo) obj).extraCode;
    }
}
