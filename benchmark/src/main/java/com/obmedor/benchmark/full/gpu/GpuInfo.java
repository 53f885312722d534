/*
 * Caches GPU details in static fields and writes each one, through
 * RefineryUtils.writeStringToFile, to its own file named by a key. The setters fill both the field
 * and the file. The readers reload from the file when the field is empty, zero or false, so
 * earlier values are still found after the static fields reset. The ES version is packed as (major
 * << 16) | minor.
 */
package com.obmedor.benchmark.full.gpu;

import android.content.Context;
import android.text.TextUtils;

public class GpuInfo {

    // 196608 - 3.0
    // 196609 - 3.1
    // 196610 - 3.2
    // 196611 - 3.3
    private static int glesVersionCode = 0;
    private static String vendor = "";
    private static String version = "";
    private static String renderer = "";
    private static String extensions = "";
    static String TESSELLATION_EXTENSION = "GL_EXT_tessellation_shader";
    public static String AEP_EXTENSION = "GL_ANDROID_extension_pack_es31a";

    private static boolean aepSupported = false;
    private static boolean vulkanSupported = false;


    private static String GL_ES_VERSION_KEY = "GlEs_Version";
    private static String VENDOR_KEY = "GPU_Vendor";
    private static String RENDERER_KEY = "GPU_Renderer";
    private static String VERSION_KEY = "GPU_Version";
    private static String EXTENSIONS_KEY = "GlEs_Extensions";
    private static String AEP_SUPPORTED_KEY = "Is_AEP_Supported";
    private static String VULKAN_SUPPORTED_KEY = "Is_Vulkan_Supported";
    private static String VULKAN_VERSION_KEY = "VulkanVersion";

    /**
     * The raw string is stored, but matching uses its trimmed lower-case form, and a blank string
     * returns before any write. Math.max keeps the highest code set in this process. An unmatched
     * string, such as one for 2.0, leaves the code as it was but still writes both files.
     */
    public static void setGlVersion(Context context, String currVersion) {
        version = currVersion;
        String lowerCase = version.trim().toLowerCase();
        if (TextUtils.isEmpty(lowerCase)) {
            return;
        }
        if (lowerCase.startsWith("opengl es 3.0")) {
            glesVersionCode = Math.max(glesVersionCode, 196608);
        } else if (lowerCase.startsWith("opengl es 3.1")) {
            glesVersionCode = Math.max(glesVersionCode, 196609);
        } else if (lowerCase.startsWith("opengl es 3.2")) {
            glesVersionCode = Math.max(glesVersionCode, 196610);
        }else if (lowerCase.startsWith("opengl es 3.3")) {
            glesVersionCode = Math.max(glesVersionCode, 196611);
        }
        RefineryUtils.writeStringToFile(keyFile(context, VERSION_KEY), version);
        RefineryUtils.writeStringToFile(keyFile(context, GL_ES_VERSION_KEY), String.valueOf(glesVersionCode));
    }

    /**
     * Only true is kept in the field. While it is false, every call reads the file again, passing
     * "false" as the default.
     */
    public static boolean isAepSupported(Context context) {
        if (!aepSupported) {
            aepSupported = Boolean.parseBoolean(RefineryUtils.readFileAsString(keyFile(context, AEP_SUPPORTED_KEY), String.valueOf(false)));
        }
        return aepSupported;
    }

    /**
     * With code 196610 (3.2), major is 3, so (3,1) gives true and both (3,3) and (4,0) give false.
     * A stored "0" fails any major above 0, and non-numeric file text makes Integer.parseInt
     * throw.
     */
    public static boolean isGlesVersionAtLeast(Context context, int major, int minor) {
        if (glesVersionCode <= 0) {
            glesVersionCode = Integer.parseInt(RefineryUtils.readFileAsString(keyFile(context, GL_ES_VERSION_KEY), "0"));
        }
        // major version sits in the upper 16 bits, minor version in the lower 16 bits
        int currentMajor = (glesVersionCode & ~0xffff) >> 16;
        return (currentMajor > major) || (currentMajor == major && (glesVersionCode & 65535) >= minor);
    }

    public static void setExtensions(Context context, String currExtensions) {
        extensions = currExtensions;
        RefineryUtils.writeStringToFile(keyFile(context, EXTENSIONS_KEY), currExtensions);
    }

    public static void setRenderer(Context context, String currRenderer) {
        renderer = currRenderer;
        RefineryUtils.writeStringToFile(keyFile(context, RENDERER_KEY), currRenderer);
    }

    public static void setVendor(Context context, String currVendor) {
        vendor = currVendor;
        RefineryUtils.writeStringToFile(keyFile(context, VENDOR_KEY), currVendor);
    }

    /**
     * A null read leaves extensions null, so the next call reads the file again. A name matches
     * only as a whole space-separated token.
     */
    public static boolean hasExtension(Context context, String name) {
        if (TextUtils.isEmpty(extensions)) {
            extensions = RefineryUtils.readFileAsString(keyFile(context, EXTENSIONS_KEY), null);
        }
        if (extensions == null || name == null) {
            return false;
        }
        for(String extension : extensions.split(" ")){
            if(extension.equals(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Each key is a file directly under RefineryUtils.getFilesPath, joined with "/".
     */
    private static String keyFile(Context context, String key) {
        return RefineryUtils.getFilesPath(context) + "/" + key;
    }

}
