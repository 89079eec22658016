package br.com.quabelix.hcm.clocking.collector.enums;

/**
 * Enum que define os tipos de sufixos possíveis que podem ser adicionados aos arquivos processados.
 */
public enum FileSuffixType {
    /**
     * Matching is a plain case-sensitive endsWith, so "a.txt.processed" matches but
     * "a.txt.PROCESSED" does not.
     */
    PROCESSED(".processed"),
    ERROR(".error"),
    DUPLICATE(".duplicate");

    private final String suffix;

    FileSuffixType(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Retorna o sufixo associado a este tipo
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Verifica se um nome de arquivo termina com este sufixo específico
     */
    public boolean matches(String fileName) {
        return fileName != null && fileName.endsWith(suffix);
    }

    /**
     * Verifica se um nome de arquivo termina com qualquer um dos sufixos conhecidos
     */
    public static boolean hasProcessingSuffix(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        // Constants are checked in declaration order and the first match wins; the suffixes do not
        // overlap, so order does not change the result.
        for (FileSuffixType suffixType : values()) {
            if (suffixType.matches(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retorna o tipo de sufixo encontrado em um nome de arquivo, ou null se não terminar com nenhum sufixo conhecido
     */
    public static FileSuffixType fromFileName(String fileName) {
        // Null and empty names both give null, the same result as a name with no known suffix.
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        for (FileSuffixType suffixType : values()) {
            if (suffixType.matches(fileName)) {
                return suffixType;
            }
        }
        return null;
    }

    /**
     * Retorna todos os sufixos como um array de strings
     */
    public static String[] getAllSuffixes() {
        // A new array is built on every call, so callers may modify it without affecting the enum.
        FileSuffixType[] values = values();
        String[] suffixes = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            suffixes[i] = values[i].getSuffix();
        }
        return suffixes;
    }
}
