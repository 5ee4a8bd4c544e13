package org.valsarel.android;

/**
 * Which update build fits this device, and whether a release is worth offering. The build names
 * are the ones in the update's apkUrl; installed names are nativeLibraryDir's last segment.
 */
final class UpdateCompatibility {
    private UpdateCompatibility() {}

    /**
     * The first supported ABI that has a build wins, so a 64-bit Arm device that also runs 32-bit
     * code gets the arm64 build. With no match the installed build is kept.
     */
    static String targetAbi(String[] supportedAbis, String installedAbi) {
        for (String abi : supportedAbis) {
            if ("arm64-v8a".equals(abi)) return "arm64";
            if ("armeabi-v7a".equals(abi)) return "arm32";
            if ("x86_64".equals(abi)) return "x86_64";
        }
        return build(installedAbi);
    }

    /** Maps an installed library folder to its build name; "x86" and unknown folders have none. */
    private static String build(String installedAbi) {
        switch (installedAbi) {
            case "arm64": return "arm64";
            case "arm": return "arm32";
            case "x86_64": return "x86_64";
            default: return "";
        }
    }

    /**
     * True when the installed build is known and is not the one this device should run, e.g. the
     * 32-bit Arm build on a 64-bit Arm device.
     */
    static boolean needsRepair(String[] supportedAbis, String installedAbi) {
        return !installedAbi.isEmpty() && !build(installedAbi).equals(targetAbi(supportedAbis, installedAbi));
    }

    /** A higher release is offered; an equal one too while the installed build needs repair. */
    static boolean offer(long releaseCode, long installedCode, boolean needsRepair) {
        return releaseCode > installedCode || (needsRepair && releaseCode >= installedCode);
    }
}
