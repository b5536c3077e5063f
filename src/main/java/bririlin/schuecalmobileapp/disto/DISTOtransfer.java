package bririlin.schuecalmobileapp.disto;

import java.util.UUID;

/**
 * UUIDs of the DISTO's Bluetooth LE service. All DISTO characteristics share the base
 * 3ab1xxxx-f831-4395-b29d-570977d5bf94 of the service 3ab10100.
 */
public class DISTOtransfer {

    public static final UUID DISTO_SERVICE = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94");

    // Float values are little-endian; the display units are unsigned 16 bit values.
    public static final UUID DISTO_CHARACTERISTIC_DISTANCE = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT = UUID.fromString("3ab10102-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_INCLINATION = UUID.fromString("3ab10103-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT = UUID.fromString("3ab10104-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION = UUID.fromString("3ab10105-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISPLAY_UNIT = UUID.fromString("3ab10106-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE = UUID.fromString("3ab10107-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_VERTICAL_INCLINE = UUID.fromString("3ab10108-f831-4395-b29d-570977d5bf94");
    // ASCII commands such as "g" (measure) are written here.
    public static final UUID DISTO_CHARACTERISTIC_COMMAND = UUID.fromString("3ab10109-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTO_CHARACTERISTIC_STATE_RESPONSE = UUID.fromString("3ab1010a-f831-4395-b29d-570977d5bf94");
    // The model name as text.
    public static final UUID DISTO_CHARACTERISTIC_DEVICE_TYPE = UUID.fromString("3ab1010c-f831-4395-b29d-570977d5bf94");

    // Client Characteristic Configuration descriptor, written to switch notifications on.
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
