/**
 * Tables of the level object types, shared by the world (Sprite2) and GameManager, which
 * implements this interface. A type is the 1-byte id that starts each record of a level's object
 * list; the types the level data uses run from 0 to 51, so every per-type table has 52 entries.
 */
public interface Tickable {

    /**
     * Save blocks of each object type, one entry per type: bit 2 position (6 bytes), 0x10 state
     * and extState (8), 4 velocity and acceleration (8), 8 params (4 each), 0x40 animation (8),
     * 0x20 task (12), 0x80 active byte (1); 0 saves nothing. The writer, the reader and the size
     * sum of loadSprites all read this one table. Type 0 (characters) keeps motion, animation and
     * task as well; the other types keep position, state and the active byte.
     */
    short[] saveMasks = {
        0xF6, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92,
        0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92,
        0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92,
        0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92,
        0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92, 0x92,
        0x92, 0x92
    };

    /**
     * Sheet entry (of "/17") that a type needs besides the one chosen by its parameter; -1 is
     * none. No type of the level data needs a second sheet.
     */
    int[] entryByCommand = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1
    };

    /*
     * Sheet entry of an object by the value of one of its parameters, one table per type (the
     * name gives the type; which parameter is read is fixed in GameManager.buildNeededFlags).
     * Index = parameter value, value = entry of "/17". Each type has one look, value 0 (type 25
     * counts from 1: its value 0 needs no sheet).
     */
    int[] cmd6Entries = {2};
    int[] cmd9Entries = {6};
    int[] cmd10Entries = {8};
    int[] cmd13Entries = {9};
    int[] cmd15Entries = {11};
    int[] cmd16Entries = {14};
    int[] cmd17Entries = {15};
    int[] cmd19Entries = {16};
    int[] cmd22Entries = {17};
    int[] cmd25Entries = {-1, 23};
    int[] cmd26Entries = {24};
    int[] cmd28Entries = {25};
    int[] cmd30Entries = {28};
    int[] cmd32Entries = {32};
    int[] cmd35Entries = {33};
    int[] cmd38Entries = {34};
    int[] cmd46Entries = {35};
    int[] cmd50Entries = {38};
    int[] cmd51Entries = {39};
}
