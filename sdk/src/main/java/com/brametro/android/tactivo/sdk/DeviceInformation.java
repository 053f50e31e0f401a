package com.brametro.android.tactivo.sdk;

import java.io.Serializable;

/**
 * A simple data class, which stores device information of a
 * {@link TactivoAPI} instance.
 */
@SuppressWarnings("unused")
public class DeviceInformation implements Serializable
{
    private String serialNumber;
    private String firmwareProduct;
    private String firmwareRevision;
    private String bootloaderRevision;
    private String modelName;
    private String modelNumber;
    private int pcaRevision;

    /**
     * Retrieves the bootloader revision of the tactivo device.
     *
     * @return A string encoding the bootloader version or an empty string if the
     *         version information was not obtained from device information service.
     */
    public String getBootloaderRevision() {
        // Returns null if never set, not an empty string.
        return bootloaderRevision;
    }

    /**
     * Sets tactivo device's bootloader revision.
     *
     * @param bootloaderRevision
     *          bootloader revision string.
     */
    public void setBootloaderRevision(String bootloaderRevision) {
        this.bootloaderRevision = bootloaderRevision;
    }

    /**
     * Retrieves the firmware product name of the tactivo device.
     *
     * @return A string encoding the firmware product name or an empty string if the
     *         name was not obtained from the device.
     */
    public String getFirmwareProduct() {
        return firmwareProduct;
    }

    /**
     * Sets tactivo device's firmware product name.
     *
     * @param firmwareProduct
     *          firmware product name string.
     */
    public void setFirmwareProduct(String firmwareProduct) {
        this.firmwareProduct = firmwareProduct;
    }

    /**
     * Retrieves the firmware revision of the tactivo device.
     *
     * @return A string encoding the firmware version or an empty string if the version
     *           information was obtained not from the device.
     * @see #getFirmwareRevisionAsNumbers()
     */
    public String getFirmwareRevision() {
        return firmwareRevision;
    }


    /**
     * Retrieves the firmware revision of the tactivo device in the format
     * <code>n.n.n.n</code>.
     *
     * @return A string encoding the firmware version or the string
     *         &quot;&lt;unknown&gt;&quot; in case the fw revision could not be
     *         parsed.
     * @see #getFirmwareRevision()
     */
    public String getFirmwareRevisionAsNumbers()
    {
        // Throws if firmwareRevision is null, because the regex matcher needs a string.
        return Firmware.convertFWVersionTo4Digit(firmwareRevision);
    }

    /**
     * Sets tactivo device's firmware revision.
     *
     * @param firmwareRevision
     *          firmware revision string.
     */
    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * Convenience method which returns a string containing firmware product and revision
     * information.
     * @return encoded firmware product and revision or the string
     *         &quot;&lt;unknown&gt;&quot; joined with a space character.
     * @see #getFirmwareProduct()
     * @see #getFirmwareRevision()
     */
    public String getFirmwareInformation()
    {
        // Joins the product name and the parsed revision with one space; a null product prints as
        // "null".
        return getFirmwareProduct() + " " + getFirmwareRevisionAsNumbers();
    }

    /**
     * Retrieves the model number of the tactivo device.
     *
     * @return A string encoding the model number or an empty string if the number
     *         was not obtained from the device.
     */
    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * Sets tactivo device's model number.
     *
     * @param modelNumber
     *          model number string.
     */
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * Retrieves the model name of the tactivo device.
     *
     * @return A string encoding the model name or an empty string if the
     *         name was not obtained from the device.
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Sets tactivo device's model name.
     *
     * @param modelName
     *          model name string.
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Retrieves the pca revision of the tactivo device.
     *
     * @return An integer value of the pca revision or 0 (zero) if the
     *         revision was not obtained from the device.
     */
    public int getPcaRevision() {
        // 0 when no PCA revision has been set.
        return pcaRevision;
    }

    /**
     * Sets tactivo device's pca revision.
     *
     * @param pcaRevision
     *          pca revision as integer.
     */
    public void setPcaRevision(int pcaRevision) {
        this.pcaRevision = pcaRevision;
    }

    /**
     * Retrieves the serial number of the connected tactivo device.
     *
     * @return A string encoding the serial number or an empty string if the number
     *         was not obtained from the device.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets tactivo device's serial number.
     *
     * @param serialNumber
     *          serial number string.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

}
