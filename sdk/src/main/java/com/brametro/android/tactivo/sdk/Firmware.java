package com.brametro.android.tactivo.sdk;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds and handles firmware binaries
 *
 */
class Firmware
{
    /**
     * Letters in versions count in base 26.
     */
    private static final int ALPHA_NUMBER_BASE = 26;
    private static final String FIRMWARE_URL_BASE = System.getProperty("tactivo.firmware.url", "https://vendor.example/tactivo/apps/fw/");
    private static final String FIRMWARE_BIN_FILE_NAME = "upgr_firmware.bin";

    private static final long FW_MAGIC_TT1 = 0x343004CAL; //**< TACTIVO-TT-1 */
    private static final long FW_MAGIC_TT2 = 0x353005CAL; //**< TACTIVO-TT-2 */
    /**
     * OPS shares its magic value with TT2, so the magic alone cannot tell these two apart.
     */
    private static final long FW_MAGIC_OPS = 0x353005CAL; //**< TACTIVO-OPS */
    private static final long FW_MAGIC_MOBILE_EVAL_KIT = 0x333003CAL; //*< TACTIVO-MOBILE-EVAL-KIT */

    private static final String FW_PRODUCT_TT1 = "KPF1331004";
    private static final String FW_PRODUCT_TT2 = "KPF1331005";
    private static final String FW_PRODUCT_OPS = "KPF1801010";
    private static final String FW_PRODUCT_OPS_BRAVIRA = "KPF1901011";
    private static final String FW_PRODUCT_OPS_BRAVIRA_TEST = "KPF1901002";
    private static final String FW_PRODUCT_ANDROID_OPT_TEST = "KPF1801000";
    private static final String FW_PRODUCT_MOBILE_EVAL_KIT = "KPF1331003";


    public FirmwareHeader header;
    public byte[] firmwareImage;

    public Firmware(FirmwareHeader header, ByteBuffer firmwareImage)
    {
        this.header = header;
        this.firmwareImage = firmwareImage.array();
    }

    /**
     * Creates the URL string for the data download from update server
     * @param fwProduct product name of device firmware
     * @param pca PCA revision of device
     * @return URL as string
     */
    public static String getFirmwareURL(String fwProduct, int pca)
    {
        // Keeps the text before the first space or else the first 10 characters; e.g. "KPF1331005
        // X" gives "KPF1331005".
        fwProduct = fwProduct.trim();

        // Throws if fwProduct is null, because trim is called on it.
        if (fwProduct.contains(" ")) {
            int idx = fwProduct.indexOf(' ');
            fwProduct = fwProduct.substring(0, idx);
        } else if (fwProduct.length() >= 10) {
            fwProduct = fwProduct.substring(0, 10);
        }

        // replace "/" with "-" for valid filename
        fwProduct = fwProduct.replaceAll("/", "-");

        // Example: ("KPF1331005", 3) gives base + "KPF1331005/pca_3.0.0/upgr_firmware.bin".
        return FIRMWARE_URL_BASE + fwProduct + "/pca_" + pca + ".0.0/" + FIRMWARE_BIN_FILE_NAME;
    }

    /**
     * Return magic number of firmware product (see firmware header)
     * @param firmwareProdName name of firmware product
     * @return magic number as long
     */
    public static long getMagicForFirmwareProduct(String firmwareProdName)
    {
        if (FW_PRODUCT_OPS.equals(firmwareProdName) ||
                FW_PRODUCT_OPS_BRAVIRA.equals(firmwareProdName) ||
                FW_PRODUCT_OPS_BRAVIRA_TEST.equals(firmwareProdName))
        {
            return FW_MAGIC_OPS;
        }
        else if (FW_PRODUCT_TT2.equals(firmwareProdName) || FW_PRODUCT_ANDROID_OPT_TEST.equals(firmwareProdName))
        {
            return FW_MAGIC_TT2;
        }
        else if (FW_PRODUCT_TT1.equals(firmwareProdName))
        {
            return FW_MAGIC_TT1;
        }
        else if (FW_PRODUCT_MOBILE_EVAL_KIT.equals(firmwareProdName))
        {
            return FW_MAGIC_MOBILE_EVAL_KIT;
        }

        // -1 marks an unknown product name; no known magic equals it.
        return -1;
    }

    /**
     * Converts version string of firmware into the format "major.minor.rc.patch"
     * @param version string representation of firmware version
     * @return firmware version as four dot separated numbers, or "&lt;unknown&gt;" if it does not match
     */
    public static String convertFWVersionTo4Digit(String version)
    {
        Pattern pattern = Pattern.compile("R(\\d*)([A-Z]*)(\\d*)(/(\\d*))?$");

        Matcher matcher = pattern.matcher(version);

        // find, not matches, so any prefix is allowed but the match must end the string.
        if (matcher.find()) {
            try {
                // Regex groups:
                // 1 - R<major>
                int major = Integer.valueOf(matcher.group(1));
                // 2 - <minor>
                int minor = versionCharToDigit(matcher.group(2));
                // 3 - <rc>
                int rc = Integer.valueOf(matcher.group(3));

                int patch;
                String matched = matcher.group(4);
                if (matched == null || matched.isEmpty()) {
                    patch = 0;
                }
                // 5 - /<patch>
                else {
                    patch = Integer.valueOf(matcher.group(5));
                }

                return "" + major + "." + minor + "." + rc + "." + patch;
            } catch (Exception ex) {
                throw new IllegalStateException("Error converting FW version: " + ex.getMessage());
            }

        } else {
            return "<unknown>";
        }
    }

    /**
     * Converts version chars in to an "int" number
     * (A-Z is converted to 0-25, AA is 26)
     * @param versionChars version string
     * @return version converted into integer
     */
    static int versionCharToDigit(String versionChars)
    {
        int val = 0;
        int multiplier = 1;
        int aBase = 0; // First digit correction in base A (where A is only valid if a multi digit number)

        int len = versionChars.length();

        // Convert string to "int" from base 26
        for (int i = 1; i <= len; i++) {
            val += (versionChars.charAt(len - i) - 'A' + aBase) * multiplier;
            aBase = 1;
            multiplier *= ALPHA_NUMBER_BASE;
        }
        return val;
    }
}
