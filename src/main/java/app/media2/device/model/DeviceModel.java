package app.media2.device.model;

/**
 * A screen device found for casting.
 */
public class DeviceModel {
    private String name;

    public DeviceModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
