/*
 * Holds 158 constant int arrays, attrSet001 through attrSet158, and no methods, so everything a
 * caller gets from here is a value and its position. Every non-empty array lists its values in
 * strictly ascending order with no repeats, so any entries beginning 0x0101 always come before
 * those beginning 0x7F04. The arrays are built once during class initialization and then shared
 * through the same references by every reader. Many values recur across arrays at different
 * indices, and some arrays repeat another's contents exactly, so an index means something only
 * together with the array it was taken from.
 */
package app.billing;

/**
 * Declared final with no constructor written, so Java supplies a public no-argument one; an
 * instance carries no state because every field is static, and final here only blocks subclassing.
 * The fields are final references to ordinary arrays, so any code can overwrite an element, and
 * that write is then seen by every other reader for as long as the class stays loaded. A caller
 * that needs a variant can work on a clone(), which leaves the shared array untouched.
 */
public final class StyleableIds {

    /**
     * Twenty-nine entries at indices 0 to 28, all beginning 0x7F04; 0x7F040043 sits at index 0 and
     * 0x7F040449 at index 28. Because order is ascending, inserting a value anywhere but the end
     * shifts every later index by one, so any code that reads positions from this array would then
     * see different values at the same indices.
     */
    public static final int[] attrSet001 = new int[]{0x7F040043,
            0x7F04004a, 0x7F04004b, 0x7F040111, 0x7F040112, 0x7F040113,
            0x7F040114, 0x7F040115, 0x7F040116, 0x7F04013c, 0x7F04014d,
            0x7F04014e, 0x7F040170, 0x7F0401df, 0x7F0401e6, 0x7F0401ec,
            0x7F0401ed, 0x7F0401f1, 0x7F040204, 0x7F040219, 0x7F04029e,
            0x7F040314, 0x7F040345, 0x7F04034c, 0x7F04034d, 0x7F0403ba,
            0x7F0403be, 0x7F04043c, 0x7F040449};

    /**
     * One entry, so the only valid index is 0; the same value is also index 0 of attrSet047,
     * attrSet078 and attrSet113, which each begin with it.
     */
    public static final int[] attrSet002 = new int[]
            {
                    0x010100b3
            };

    /**
     * One entry. The same value opens attrSet027 at index 0 but sits at index 11 of attrSet040, so
     * a lookup by position has to use the array it came from.
     */
    public static final int[] attrSet003 = new int[]
            {
                    0x0101013f
            };

    /**
     * Zero length: a for-each loop over it runs no times and any indexed read throws
     * ArrayIndexOutOfBoundsException. Each new int[]{} creates a separate object, so this array
     * and attrSet014 compare unequal with == although Arrays.equals reports them equal.
     */
    public static final int[] attrSet004 = new int[]{};
    /**
     * Six entries that are all also in attrSet001, but at other positions: 0x7F0401df is at index
     * 3 here and at index 13 there, and 0x7F0403be at index 4 here and 26 there. Only the first
     * two entries share their indices with attrSet001.
     */
    public static final int[] attrSet005 = new int[]
            {
                    0x7F040043, 0x7F04004a, 0x7F0400d2,
                    0x7F0401df, 0x7F0403be, 0x7F040449
            };

    /**
     * Two entries; 0x7F040189 at index 0 and 0x7F04020a at index 1.
     */
    public static final int[] attrSet006 = new int[]
            {
                    0x7F040189, 0x7F04020a
            };

    /**
     * Eight entries: one value beginning 0x0101 at index 0, then seven beginning 0x7F04 at indices
     * 1 to 7, following the ascending rule.
     */
    public static final int[] attrSet007 = new int[]
            {
                    0x010100f2, 0x7F040080, 0x7F040081,
                    0x7F040293, 0x7F040294, 0x7F040310, 0x7F040388,
                    0x7F04038f
            };

    /**
     * The same six values in the same order as attrSet134, yet the two are separate objects:
     * writing to an element of one leaves the other unchanged, and == between them is false while
     * Arrays.equals is true.
     */
    public static final int[] attrSet008 = new int[]
            {
                    0x0101011c, 0x01010194, 0x01010195,
                    0x01010196, 0x0101030c, 0x0101030d
            };

    /**
     * Two entries; 0x01010199 is at index 1 here but at index 0 in attrSet010 and attrSet135, so
     * the same value lands at different positions depending on which array is read.
     */
    public static final int[] attrSet009 = new int[]
            {
                    0x010100d0, 0x01010199
            };

    /**
     * Four entries with 0x01010199 first; the three entries after it are consecutive values, while
     * 0x01010199 itself is not adjacent to them.
     */
    public static final int[] attrSet010 = new int[]
            {
                    0x01010199, 0x01010449, 0x0101044a, 0x0101044b
            };

    /**
     * Eight entries: three beginning 0x0101 at indices 0 to 2, then 0x7F040170 at index 3, a value
     * that is also the sole entry of attrSet051 and recurs in several other arrays.
     */
    public static final int[] attrSet011 = new int[]
            {
                    0x010100d4, 0x0101048f, 0x01010540, 0x7F040170,
                    0x7F04018a, 0x7F040289, 0x7F04028a, 0x7F0403b0
            };

    /**
     * Four entries, but not a consecutive run: 0x7F0403ac lies between its neighbours yet is
     * absent here, so 0x7F0403ad sits at index 2, not 3. The index therefore can't be found by
     * subtracting 0x7F0403aa from a value.
     */
    public static final int[] attrSet012 = new int[]
            {
                    0x7F0403aa, 0x7F0403ab, 0x7F0403ad, 0x7F0403ae
            };

    /**
     * Three consecutive values, so here index equals the value minus 0x7F040284; 0x7F040286 is at
     * index 2.
     */
    public static final int[] attrSet013 = new int[]
            {
                    0x7F040284, 0x7F040285, 0x7F040286
            };

    /**
     * Zero length, separate from the other empty arrays by reference; reading index 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrSet014 = new int[]{};
    /**
     * Four entries: one value beginning 0x0101 at index 0 and three beginning 0x7F04 after it.
     */
    public static final int[] attrSet015 = new int[]
            {
                    0x01010119, 0x7F0403a1, 0x7F04043a,
                    0x7F04043b
            };

    /**
     * Four entries; 0x01010142 at index 0 here is also in attrSet137, where it sits at index 2.
     */
    public static final int[] attrSet016 = new int[]
            {
                    0x01010142, 0x7F040436, 0x7F040437, 0x7F040438
            };

    /**
     * Seven entries, all beginning 0x0101. The first, 0x01010034, also opens attrSet018,
     * attrSet030, attrSet096, attrSet145 and attrSet147.
     */
    public static final int[] attrSet017 = new int[]
            {
                    0x01010034, 0x0101016d, 0x0101016e,
                    0x0101016f, 0x01010170, 0x01010392, 0x01010393
            };

    /**
     * Twenty-two entries: 0x01010034 at index 0, then twenty-one values beginning 0x7F04 at
     * indices 1 to 21, ending with 0x7F04041e.
     */
    public static final int[] attrSet018 = new int[]
            {
                    0x01010034, 0x7F04003d, 0x7F04003e,
                    0x7F04003f, 0x7F040040, 0x7F040041, 0x7F04015d,
                    0x7F04015e, 0x7F04015f, 0x7F040160, 0x7F040162,
                    0x7F040163, 0x7F040164, 0x7F040165, 0x7F040174,
                    0x7F0401a7, 0x7F0401c8, 0x7F0401d2, 0x7F040234,
                    0x7F04028c, 0x7F0403e7, 0x7F04041e
            };

    /**
     * The longest run of consecutive values here starts the array: 119 entries, with the two
     * 0x0101 values at indices 0 and 1, so 0x7F040002 lands at index 2 and each value up to
     * 0x7F04000e lands at the index equal to its low byte. 0x7F04000f is absent, so 0x7F040010
     * follows at index 15, not 16, and the last entry, 0x7F040488, is at index 118.
     */
    public static final int[] attrSet019 = new int[]
            {
                    0x01010057, 0x010100ae, 0x7F040002,
                    0x7F040003, 0x7F040004, 0x7F040005, 0x7F040006,
                    0x7F040007, 0x7F040008, 0x7F040009, 0x7F04000a,
                    0x7F04000b, 0x7F04000c, 0x7F04000d, 0x7F04000e,
                    0x7F040010, 0x7F040011, 0x7F040012, 0x7F040013,
                    0x7F040014, 0x7F040015, 0x7F040016, 0x7F040017,
                    0x7F040018, 0x7F040019, 0x7F04001a, 0x7F04001b,
                    0x7F04001c, 0x7F04001d, 0x7F04001e, 0x7F04001f,
                    0x7F040020, 0x7F040021, 0x7F040022, 0x7F040026,
                    0x7F040027, 0x7F040028, 0x7F040029, 0x7F04002a,
                    0x7F04003b, 0x7F040067, 0x7F040079, 0x7F04007a,
                    0x7F04007b, 0x7F04007c, 0x7F04007d, 0x7F040083,
                    0x7F040084, 0x7F04009e, 0x7F0400a8, 0x7F0400df,
                    0x7F0400e0, 0x7F0400e1, 0x7F0400e3, 0x7F0400e4,
                    0x7F0400e5, 0x7F0400e6, 0x7F0400f7, 0x7F0400f9,
                    0x7F040104, 0x7F040120, 0x7F04014a, 0x7F04014b,
                    0x7F04014c, 0x7F040153, 0x7F040158, 0x7F040169,
                    0x7F04016a, 0x7F04016d, 0x7F04016e, 0x7F04016f,
                    0x7F0401ec, 0x7F0401fe, 0x7F04028f, 0x7F040290,
                    0x7F040291, 0x7F040292, 0x7F040295, 0x7F040296,
                    0x7F040297, 0x7F040298, 0x7F040299, 0x7F04029a,
                    0x7F04029b, 0x7F04029c, 0x7F04029d, 0x7F04032d,
                    0x7F04032e, 0x7F04032f, 0x7F040344, 0x7F040346,
                    0x7F040354, 0x7F040356, 0x7F040357, 0x7F040358,
                    0x7F04036f, 0x7F040370, 0x7F040371, 0x7F040372,
                    0x7F040399, 0x7F04039a, 0x7F0403c5, 0x7F0403fe,
                    0x7F040400, 0x7F040401, 0x7F040402, 0x7F040404,
                    0x7F040405, 0x7F040406, 0x7F040407, 0x7F040412,
                    0x7F040413, 0x7F04044b, 0x7F04044c, 0x7F04044e,
                    0x7F04044f, 0x7F040471, 0x7F04047f, 0x7F040480,
                    0x7F040481, 0x7F040482, 0x7F040483, 0x7F040484,
                    0x7F040485, 0x7F040486, 0x7F040487, 0x7F040488
            };

    /**
     * Twelve entries, all beginning 0x7F04, from 0x7F040044 at index 0 to 0x7F04046f at index 11.
     */
    public static final int[] attrSet020 = new int[]
            {
                    0x7F040044, 0x7F04004e, 0x7F04004f,
                    0x7F040051, 0x7F040052, 0x7F040053, 0x7F0401ee,
                    0x7F0401ef, 0x7F0402de, 0x7F04031a, 0x7F04046e,
                    0x7F04046f
            };

    /**
     * Nine entries: a single value beginning 0x0101 at index 0, then eight beginning 0x7F04.
     */
    public static final int[] attrSet021 = new int[]
            {
                    0x01010139, 0x7F0401e4, 0x7F040205,
                    0x7F0402e9, 0x7F04037c, 0x7F04037e, 0x7F040457,
                    0x7F04045a, 0x7F04045c
            };

    /**
     * Twelve entries; 0x7F040170 is at index 1 here, while it is at index 3 in attrSet011, another
     * case where one value sits at different positions.
     */
    public static final int[] attrSet022 = new int[]
            {
                    0x7F04004c, 0x7F040170, 0x7F04019b,
                    0x7F04019c, 0x7F04019d, 0x7F04019e, 0x7F04019f,
                    0x7F0401e7, 0x7F040313, 0x7F040326, 0x7F040328,
                    0x7F040329
            };

    /**
     * Two entries; 0x01010140 at index 0 and 0x7F040213 at index 1.
     */
    public static final int[] attrSet023 = new int[]
            {
                    0x01010140, 0x7F040213
            };

    /**
     * Twenty-two entries. Indices 13 to 19 hold exactly the seven values of attrSet067 in the same
     * order, and indices 20 and 21 hold the two values of attrSet094, so index i in attrSet067
     * matches index i + 13 here.
     */
    public static final int[] attrSet024 = new int[]
            {
                    0x0101011f, 0x01010120, 0x01010440,
                    0x7F04004c, 0x7F04005a, 0x7F04005b, 0x7F04005c,
                    0x7F04005d, 0x7F04005e, 0x7F040060, 0x7F040061,
                    0x7F040062, 0x7F0401d8, 0x7F0402b3, 0x7F0402b4,
                    0x7F0402b5, 0x7F040326, 0x7F040328, 0x7F040329,
                    0x7F04032c, 0x7F040376, 0x7F040379
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet025 = new int[]
            {
                    0x7F04002d
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet026 = new int[]
            {
                    0x7F040353, 0x7F04037b
            };

    /**
     * Thirteen entries: 0x0101013f and 0x01010140 at indices 0 and 1, then eleven values beginning
     * 0x7F04. Five of those also appear in attrSet127, where they sit at other indices.
     */
    public static final int[] attrSet027 = new int[]
            {
                    0x0101013f, 0x01010140, 0x7F040087,
                    0x7F040088, 0x7F040089, 0x7F04008b, 0x7F04008c,
                    0x7F04008d, 0x7F040117, 0x7F040118, 0x7F04011a,
                    0x7F04011b, 0x7F04011d
            };

    /**
     * Ten consecutive values, so index equals the value minus 0x7F04008f; for example 0x7F040094
     * is at index 5 and 0x7F040098 at index 9.
     */
    public static final int[] attrSet028 = new int[]
            {
                    0x7F04008f, 0x7F040090, 0x7F040091,
                    0x7F040092, 0x7F040093, 0x7F040094, 0x7F040095,
                    0x7F040096, 0x7F040097, 0x7F040098
            };

    /**
     * Four entries: 0x01010108 at index 0 and three consecutive values beginning 0x7F04 at indices
     * 1 to 3.
     */
    public static final int[] attrSet029 = new int[]
            {
                    0x01010108, 0x7F04009b, 0x7F04009c,
                    0x7F04009d
            };

    /**
     * Forty-two entries: seven beginning 0x0101 at indices 0 to 6, then thirty-five beginning
     * 0x7F04 from index 7 to 41. The ascending rule keeps the two groups apart without any
     * separator, so an appended value beginning 0x0101 would break the ordering.
     */
    public static final int[] attrSet030 = new int[]
            {
                    0x01010034, 0x01010095, 0x01010098,
                    0x010100ab, 0x0101011f, 0x0101014f, 0x010101e5,
                    0x7F0400a1, 0x7F0400a2, 0x7F0400a6, 0x7F0400a7,
                    0x7F0400a9, 0x7F0400aa, 0x7F0400ab, 0x7F0400ad,
                    0x7F0400ae, 0x7F0400af, 0x7F0400b0, 0x7F0400b1,
                    0x7F0400b2, 0x7F0400b3, 0x7F0400b8, 0x7F0400b9,
                    0x7F0400ba, 0x7F0400bc, 0x7F0400cb, 0x7F0400cc,
                    0x7F0400cd, 0x7F0400ce, 0x7F0400cf, 0x7F0400d0,
                    0x7F0400d1, 0x7F040181, 0x7F0401e5, 0x7F0401f2,
                    0x7F0401f6, 0x7F040363, 0x7F040376, 0x7F040379,
                    0x7F040384, 0x7F040414, 0x7F040423
            };

    /**
     * Seven entries, all beginning 0x7F04; 0x7F040373 and 0x7F040391 also appear in attrSet087, at
     * indices 1 and 2 there.
     */
    public static final int[] attrSet031 = new int[]
            {
                    0x7F0400a0, 0x7F0400b4, 0x7F0400b5,
                    0x7F0400b6, 0x7F040373, 0x7F040390, 0x7F040391
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet032 = new int[]
            {
                    0x7F040178
            };

    /**
     * Three entries; 0x7F040207 falls between the first two values but is absent here and appears
     * in attrSet079 instead.
     */
    public static final int[] attrSet033 = new int[]
            {
                    0x7F040206, 0x7F040208, 0x7F040209
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet034 = new int[]
            {
                    0x7F0400c7, 0x7F0400ca
            };

    /**
     * Three entries; 0x7F0402d2 at index 1 is also the sole entry of attrSet119, where it is at
     * index 0.
     */
    public static final int[] attrSet035 = new int[]
            {
                    0x7F0400c8, 0x7F0402d2, 0x7F040374
            };

    /**
     * Twenty-three entries, all beginning 0x7F04; eight consecutive values from 0x7F04018c to
     * 0x7F040193 sit at indices 4 to 11.
     */
    public static final int[] attrSet036 = new int[]
            {
                    0x7F0400d6, 0x7F0400d7, 0x7F0400d8, 0x7F04011e,
                    0x7F04018c, 0x7F04018d, 0x7F04018e, 0x7F04018f,
                    0x7F040190, 0x7F040191, 0x7F040192, 0x7F040193,
                    0x7F04019a, 0x7F0401d4, 0x7F0402e1, 0x7F04036a,
                    0x7F04036c, 0x7F0403b1, 0x7F04043c, 0x7F04043e,
                    0x7F04043f, 0x7F040446, 0x7F04044a
            };

    /**
     * Two consecutive values at indices 0 and 1.
     */
    public static final int[] attrSet037 = new int[]
            {
                    0x7F04023e, 0x7F04023f
            };

    /**
     * Five entries: three beginning 0x0101 at indices 0 to 2, then two beginning 0x7F04.
     */
    public static final int[] attrSet038 = new int[]
            {
                    0x010101a5, 0x0101031f, 0x01010647,
                    0x7F04002e, 0x7F040230
            };

    /**
     * Four entries; 0x7F040085 at index 2 here is at index 0 in attrSet091 and attrSet093.
     */
    public static final int[] attrSet039 = new int[]
            {
                    0x01010107, 0x7F04007e, 0x7F040085,
                    0x7F040086
            };

    /**
     * 128 entries. The first twenty-seven, at indices 0 to 26, begin 0x0101, so 0x7F040031 is at
     * index 27. The long ascending 0x7F04 run follows, and 0x7F04015c lands at index 35 because
     * 0x7F04010d precedes it at index 34.
     */
    public static final int[] attrSet040 = new int[]
            {
                    0x010100c4, 0x010100d0, 0x010100dc,
                    0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8,
                    0x010100f9, 0x010100fa, 0x0101011f, 0x01010120,
                    0x0101013f, 0x01010140, 0x0101031f, 0x01010320,
                    0x01010321, 0x01010322, 0x01010323, 0x01010324,
                    0x01010325, 0x01010326, 0x01010327, 0x01010328,
                    0x010103b5, 0x010103b6, 0x010103fa, 0x01010440,
                    0x7F040031, 0x7F040032, 0x7F040055, 0x7F040056,
                    0x7F040057, 0x7F04009a, 0x7F04010c, 0x7F04010d,
                    0x7F04015c, 0x7F0401b4, 0x7F0401b5, 0x7F0401b6,
                    0x7F0401b7, 0x7F0401b8, 0x7F0401b9, 0x7F0401ba,
                    0x7F0401bb, 0x7F0401bc, 0x7F0401bd, 0x7F0401be,
                    0x7F0401bf, 0x7F0401c0, 0x7F0401c2, 0x7F0401c3,
                    0x7F0401c4, 0x7F0401c5, 0x7F0401c6, 0x7F0401da,
                    0x7F040240, 0x7F040241, 0x7F040242, 0x7F040243,
                    0x7F040244, 0x7F040245, 0x7F040246, 0x7F040247,
                    0x7F040248, 0x7F040249, 0x7F04024a, 0x7F04024b,
                    0x7F04024c, 0x7F04024d, 0x7F04024e, 0x7F04024f,
                    0x7F040250, 0x7F040251, 0x7F040252, 0x7F040253,
                    0x7F040254, 0x7F040255, 0x7F040256, 0x7F040257,
                    0x7F040258, 0x7F040259, 0x7F04025a, 0x7F04025b,
                    0x7F04025c, 0x7F04025d, 0x7F04025e, 0x7F04025f,
                    0x7F040260, 0x7F040261, 0x7F040262, 0x7F040263,
                    0x7F040264, 0x7F040265, 0x7F040266, 0x7F040267,
                    0x7F040268, 0x7F040269, 0x7F04026a, 0x7F04026b,
                    0x7F04026c, 0x7F04026d, 0x7F04026f, 0x7F040270,
                    0x7F040274, 0x7F040275, 0x7F040276, 0x7F040277,
                    0x7F040278, 0x7F040279, 0x7F04027a, 0x7F04027d,
                    0x7F040288, 0x7F04030a, 0x7F04030b, 0x7F040335,
                    0x7F04033d, 0x7F040342, 0x7F04034e, 0x7F04034f,
                    0x7F040350, 0x7F04045f, 0x7F040461, 0x7F040463,
                    0x7F040476
            };

    /**
     * 119 entries, twenty-five of them beginning 0x0101. It shares many values with attrSet040 but
     * at shifted indices: 0x0101011f is at index 14 here and index 9 there, because this array
     * adds 0x010100d5 through 0x010100d9 near the start. 0x7F040109, the sole entry of attrSet158,
     * is at index 34 here.
     */
    public static final int[] attrSet041 = new int[]
            {
                    0x010100c4, 0x010100d5, 0x010100d6,
                    0x010100d7, 0x010100d8, 0x010100d9, 0x010100dc,
                    0x010100f4, 0x010100f5, 0x010100f6, 0x010100f7,
                    0x010100f8, 0x010100f9, 0x010100fa, 0x0101011f,
                    0x01010120, 0x0101013f, 0x01010140, 0x010103b3,
                    0x010103b4, 0x010103b5, 0x010103b6, 0x01010440,
                    0x0101053b, 0x0101053c, 0x7F040055, 0x7F040056,
                    0x7F040057, 0x7F04009a, 0x7F0400c0, 0x7F0400c1,
                    0x7F0400c2, 0x7F0400c3, 0x7F0400c4, 0x7F040109,
                    0x7F04010c, 0x7F04010d, 0x7F0401b4, 0x7F0401b5,
                    0x7F0401b6, 0x7F0401b7, 0x7F0401b8, 0x7F0401b9,
                    0x7F0401ba, 0x7F0401bb, 0x7F0401bc, 0x7F0401bd,
                    0x7F0401be, 0x7F0401bf, 0x7F0401c0, 0x7F0401c2,
                    0x7F0401c3, 0x7F0401c4, 0x7F0401c5, 0x7F0401c6,
                    0x7F0401da, 0x7F040237, 0x7F040240, 0x7F040241,
                    0x7F040242, 0x7F040243, 0x7F040244, 0x7F040245,
                    0x7F040246, 0x7F040247, 0x7F040248, 0x7F040249,
                    0x7F04024a, 0x7F04024b, 0x7F04024c, 0x7F04024d,
                    0x7F04024e, 0x7F04024f, 0x7F040250, 0x7F040251,
                    0x7F040252, 0x7F040253, 0x7F040254, 0x7F040255,
                    0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259,
                    0x7F04025a, 0x7F04025b, 0x7F04025c, 0x7F04025d,
                    0x7F04025e, 0x7F04025f, 0x7F040260, 0x7F040261,
                    0x7F040262, 0x7F040263, 0x7F040264, 0x7F040265,
                    0x7F040266, 0x7F040267, 0x7F040268, 0x7F040269,
                    0x7F04026a, 0x7F04026b, 0x7F04026c, 0x7F04026d,
                    0x7F04026f, 0x7F040270, 0x7F040274, 0x7F040275,
                    0x7F040276, 0x7F040277, 0x7F040278, 0x7F040279,
                    0x7F04027a, 0x7F04027d, 0x7F040282, 0x7F040288
            };

    /**
     * Four consecutive values, so index equals the value minus 0x7F040359.
     */
    public static final int[] attrSet042 = new int[]
            {
                    0x7F040359, 0x7F04035a, 0x7F04035b, 0x7F04035c
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet043 = new int[]
            {
                    0x7F04010f, 0x7F040341
            };

    /**
     * 112 entries. Indices 0 to 33 hold the same values as attrSet040, but 0x7F04010d is absent
     * here, so 0x7F04015c is at index 34 rather than 35 and every later shared value sits at least
     * one index earlier than in attrSet040.
     */
    public static final int[] attrSet044 = new int[]
            {
                    0x010100c4, 0x010100d0, 0x010100dc,
                    0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8,
                    0x010100f9, 0x010100fa, 0x0101011f, 0x01010120,
                    0x0101013f, 0x01010140, 0x0101031f, 0x01010320,
                    0x01010321, 0x01010322, 0x01010323, 0x01010324,
                    0x01010325, 0x01010326, 0x01010327, 0x01010328,
                    0x010103b5, 0x010103b6, 0x010103fa, 0x01010440,
                    0x7F040031, 0x7F040032, 0x7F040055, 0x7F040056,
                    0x7F040057, 0x7F04009a, 0x7F04010c, 0x7F04015c,
                    0x7F0401b4, 0x7F0401b5, 0x7F0401b6, 0x7F0401b7,
                    0x7F0401b8, 0x7F0401b9, 0x7F0401ba, 0x7F0401bb,
                    0x7F0401bc, 0x7F0401bd, 0x7F0401be, 0x7F0401bf,
                    0x7F0401c0, 0x7F0401c2, 0x7F0401c3, 0x7F0401c4,
                    0x7F0401c5, 0x7F0401c6, 0x7F0401da, 0x7F040240,
                    0x7F040241, 0x7F040242, 0x7F040246, 0x7F04024a,
                    0x7F04024b, 0x7F04024c, 0x7F04024f, 0x7F040250,
                    0x7F040251, 0x7F040252, 0x7F040253, 0x7F040254,
                    0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258,
                    0x7F040259, 0x7F04025a, 0x7F04025d, 0x7F040262,
                    0x7F040263, 0x7F040266, 0x7F040267, 0x7F040268,
                    0x7F040269, 0x7F04026a, 0x7F04026b, 0x7F04026c,
                    0x7F04026d, 0x7F04026f, 0x7F040270, 0x7F040274,
                    0x7F040275, 0x7F040276, 0x7F040277, 0x7F040278,
                    0x7F040279, 0x7F04027a, 0x7F04027d, 0x7F040288,
                    0x7F04030a, 0x7F04030b, 0x7F04030c, 0x7F040335,
                    0x7F04033d, 0x7F040342, 0x7F04034e, 0x7F04034f,
                    0x7F040350, 0x7F04045f, 0x7F040461, 0x7F040463,
                    0x7F040476
            };

    /**
     * 126 entries. It adds 0x010101b5 and 0x010101b6 at indices 13 and 14, giving twenty-nine
     * values that begin 0x0101 and pushing 0x7F040031 to index 29, two places later than in
     * attrSet040.
     */
    public static final int[] attrSet045 = new int[]
            {
                    0x010100c4, 0x010100d0, 0x010100dc,
                    0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8,
                    0x010100f9, 0x010100fa, 0x0101011f, 0x01010120,
                    0x0101013f, 0x01010140, 0x010101b5, 0x010101b6,
                    0x0101031f, 0x01010320, 0x01010321, 0x01010322,
                    0x01010323, 0x01010324, 0x01010325, 0x01010326,
                    0x01010327, 0x01010328, 0x010103b5, 0x010103b6,
                    0x010103fa, 0x01010440, 0x7F040031, 0x7F040032,
                    0x7F040055, 0x7F040056, 0x7F040057, 0x7F04009a,
                    0x7F040108, 0x7F04010c, 0x7F04010d, 0x7F040149,
                    0x7F04015c, 0x7F0401b4, 0x7F0401b5, 0x7F0401b6,
                    0x7F0401b7, 0x7F0401b8, 0x7F0401b9, 0x7F0401ba,
                    0x7F0401bb, 0x7F0401bc, 0x7F0401bd, 0x7F0401be,
                    0x7F0401bf, 0x7F0401c0, 0x7F0401c2, 0x7F0401c3,
                    0x7F0401c4, 0x7F0401c5, 0x7F0401c6, 0x7F0401da,
                    0x7F040240, 0x7F040241, 0x7F040242, 0x7F040243,
                    0x7F040244, 0x7F040245, 0x7F040246, 0x7F040247,
                    0x7F040248, 0x7F040249, 0x7F04024a, 0x7F04024b,
                    0x7F04024c, 0x7F04024d, 0x7F04024e, 0x7F04024f,
                    0x7F040250, 0x7F040251, 0x7F040253, 0x7F040254,
                    0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258,
                    0x7F040259, 0x7F04025a, 0x7F04025b, 0x7F04025c,
                    0x7F04025d, 0x7F04025e, 0x7F04025f, 0x7F040260,
                    0x7F040261, 0x7F040262, 0x7F040263, 0x7F040264,
                    0x7F040265, 0x7F040266, 0x7F040267, 0x7F040268,
                    0x7F04026a, 0x7F04026b, 0x7F04026c, 0x7F04026d,
                    0x7F04026f, 0x7F040270, 0x7F040274, 0x7F040275,
                    0x7F040276, 0x7F040277, 0x7F040278, 0x7F040279,
                    0x7F04027a, 0x7F04027d, 0x7F040288, 0x7F04030a,
                    0x7F04030b, 0x7F040335, 0x7F04033d, 0x7F040342,
                    0x7F040350, 0x7F040461, 0x7F040463
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet046 = new int[]
            {
                    0x7F04022f, 0x7F0403af
            };

    /**
     * Seven entries: 0x010100b3 at index 0, then six values beginning 0x7F04.
     */
    public static final int[] attrSet047 = new int[]
            {
                    0x010100b3, 0x7F04023b, 0x7F04023c,
                    0x7F04023d, 0x7F04026e, 0x7F04027b, 0x7F04027c
            };

    /**
     * Eleven entries; six consecutive values from 0x7F040136 to 0x7F04013b sit at indices 1 to 6,
     * then 0x7F04013c is skipped, so 0x7F04013d is at index 7.
     */
    public static final int[] attrSet048 = new int[]
            {
                    0x7F040039, 0x7F040136, 0x7F040137,
                    0x7F040138, 0x7F040139, 0x7F04013a, 0x7F04013b,
                    0x7F04013d, 0x7F04013e, 0x7F04013f, 0x7F0402e7
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet049 = new int[]
            {
                    0x7F040337
            };

    /**
     * Eight entries, all beginning 0x7F04, from 0x7F040037 at index 0 to 0x7F04042a at index 7.
     */
    public static final int[] attrSet050 = new int[]
            {
                    0x7F040037, 0x7F040038, 0x7F040054,
                    0x7F0400de, 0x7F040161, 0x7F0401d7, 0x7F040398,
                    0x7F04042a
            };

    /**
     * One entry, 0x7F040170, a value that also recurs at different indices in attrSet001 (12),
     * attrSet011 (3), attrSet022 (1) and attrSet056 (4).
     */
    public static final int[] attrSet051 = new int[]
            {
                    0x7F040170
            };

    /**
     * Six entries; 0x7F040170 is at index 1, and 0x7F0401e5 and 0x7F040384 also appear in
     * attrSet030 and attrSet056.
     */
    public static final int[] attrSet052 = new int[]
            {
                    0x7F0400d5, 0x7F040170, 0x7F040194,
                    0x7F0401e5, 0x7F040384, 0x7F04038c
            };

    /**
     * Two consecutive values; the first is also the sole entry of attrSet057, at the same index 0.
     */
    public static final int[] attrSet053 = new int[]
            {
                    0x7F040058, 0x7F040059
            };

    /**
     * Eleven entries, all beginning 0x7F04, ending with the three consecutive values 0x7F04037f to
     * 0x7F040381 at indices 8 to 10.
     */
    public static final int[] attrSet054 = new int[]
            {
                    0x7F04002b, 0x7F04002c, 0x7F040150,
                    0x7F040151, 0x7F040152, 0x7F0401a8, 0x7F0401a9,
                    0x7F04022c, 0x7F04037f, 0x7F040380, 0x7F040381
            };

    /**
     * Ten entries, all beginning 0x7F04; the values between 0x7F040273 and 0x7F04027e are absent,
     * so the run jumps from index 3 to index 4 across that gap.
     */
    public static final int[] attrSet055 = new int[]
            {
                    0x7F04023a, 0x7F040271, 0x7F040272,
                    0x7F040273, 0x7F04027e, 0x7F04027f, 0x7F040280,
                    0x7F040281, 0x7F040283, 0x7F040287
            };

    /**
     * Seventeen entries: 0x0101000e at index 0, then sixteen values beginning 0x7F04, including
     * 0x7F040170 at index 4.
     */
    public static final int[] attrSet056 = new int[]
            {
                    0x0101000e, 0x7F04004c, 0x7F04004d,
                    0x7F040066, 0x7F040170, 0x7F040181, 0x7F0401a0,
                    0x7F0401a1, 0x7F0401e5, 0x7F0401f0, 0x7F0402e0,
                    0x7F04034b, 0x7F040363, 0x7F040376, 0x7F040379,
                    0x7F040384, 0x7F04046a
            };

    /**
     * One entry, equal to index 0 of attrSet053.
     */
    public static final int[] attrSet057 = new int[]
            {
                    0x7F040058
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet058 = new int[]
            {
                    0x7F040224, 0x7F04028d
            };

    /**
     * Seven consecutive values, so index equals the value minus 0x7F0401c9; 0x7F0401cf is at index
     * 6.
     */
    public static final int[] attrSet059 = new int[]
            {
                    0x7F0401c9, 0x7F0401ca, 0x7F0401cb,
                    0x7F0401cc, 0x7F0401cd, 0x7F0401ce, 0x7F0401cf
            };

    /**
     * Ten entries: five beginning 0x0101 at indices 0 to 4, then five beginning 0x7F04.
     */
    public static final int[] attrSet060 = new int[]
            {
                    0x01010532, 0x01010533, 0x0101053f,
                    0x0101056f, 0x01010570, 0x7F0401c7, 0x7F0401d1,
                    0x7F0401d2, 0x7F0401d3, 0x7F040468
            };

    /**
     * Three entries; two beginning 0x0101 precede 0x7F0401d5 at index 2.
     */
    public static final int[] attrSet061 = new int[]
            {
                    0x01010109, 0x01010200, 0x7F0401d5
            };

    /**
     * Three entries. attrSet063 is this array without 0x010100d0, so 0x010100d1 is at index 2 here
     * and index 1 there.
     */
    public static final int[] attrSet062 = new int[]
            {
                    0x01010003, 0x010100d0, 0x010100d1
            };

    /**
     * Two entries, a subset of attrSet062 in which each value after the first sits one index
     * earlier.
     */
    public static final int[] attrSet063 = new int[]
            {
                    0x01010003, 0x010100d1
            };

    /**
     * Twelve entries, all beginning 0x0101, ending with four consecutive values 0x01010510 to
     * 0x01010513 at indices 8 to 11.
     */
    public static final int[] attrSet064 = new int[]
            {
                    0x0101019d, 0x0101019e, 0x010101a1,
                    0x010101a2, 0x010101a3, 0x010101a4, 0x01010201,
                    0x0101020b, 0x01010510, 0x01010511, 0x01010512,
                    0x01010513
            };

    /**
     * Two entries, both beginning 0x0101.
     */
    public static final int[] attrSet065 = new int[]
            {
                    0x010101a5, 0x01010514
            };

    /**
     * Fourteen entries, all beginning 0x7F04; four consecutive values 0x7F0401ff to 0x7F040202 sit
     * at indices 5 to 8.
     */
    public static final int[] attrSet066 = new int[]
            {
                    0x7F040030, 0x7F040063, 0x7F040078,
                    0x7F04011f, 0x7F040133, 0x7F0401ff, 0x7F040200,
                    0x7F040201, 0x7F040202, 0x7F040324, 0x7F040365,
                    0x7F040366, 0x7F040367, 0x7F040478
            };

    /**
     * Seven entries that reappear unchanged as indices 13 to 19 of attrSet024.
     */
    public static final int[] attrSet067 = new int[]
            {
                    0x7F0402b3, 0x7F0402b4, 0x7F0402b5,
                    0x7F040326, 0x7F040328, 0x7F040329, 0x7F04032c
            };

    /**
     * Nineteen entries. Compared with attrSet069 it adds 0x01010320 and 0x01010321 at indices 1
     * and 2, so 0x01010322 is at index 3 here and at index 1 there.
     */
    public static final int[] attrSet068 = new int[]
            {
                    0x0101031f, 0x01010320, 0x01010321,
                    0x01010322, 0x01010323, 0x01010324, 0x01010325,
                    0x01010326, 0x01010327, 0x01010328, 0x010103fa,
                    0x01010440, 0x7F040135, 0x7F0401d6, 0x7F04030a,
                    0x7F04030c, 0x7F04045f, 0x7F040461, 0x7F040463
            };

    /**
     * Twenty-one entries. It matches attrSet074 at indices 0 to 15 and then diverges: index 16
     * holds 0x7F04047a here and 0x7F040479 there, so 0x7F04047a is at index 16 here but 17 in
     * attrSet074.
     */
    public static final int[] attrSet069 = new int[]
            {
                    0x0101031f, 0x01010322, 0x01010323,
                    0x01010324, 0x01010325, 0x01010326, 0x01010327,
                    0x01010328, 0x010103fa, 0x01010440, 0x7F040135,
                    0x7F0401d6, 0x7F04030a, 0x7F04030c, 0x7F040461,
                    0x7F040463, 0x7F04047a, 0x7F04047b, 0x7F04047c,
                    0x7F04047d, 0x7F04047e
            };

    /**
     * Zero length, like attrSet004, attrSet014, attrSet071 and attrSet072, each a separate object.
     */
    public static final int[] attrSet070 = new int[]{};
    public static final int[] attrSet071 = new int[]{};
    public static final int[] attrSet072 = new int[]{};
    /**
     * Twelve entries, all beginning 0x7F04; four consecutive values 0x7F040338 to 0x7F04033b sit
     * at indices 6 to 9.
     */
    public static final int[] attrSet073 = new int[]
            {
                    0x7F040135, 0x7F04015c, 0x7F0401d6,
                    0x7F04022d, 0x7F04030c, 0x7F040335, 0x7F040338,
                    0x7F040339, 0x7F04033a, 0x7F04033b, 0x7F040392,
                    0x7F040461
            };

    /**
     * Twenty-one entries, the counterpart of attrSet069: the same first sixteen values, then
     * 0x7F040479 to 0x7F04047d instead of 0x7F04047a to 0x7F04047e.
     */
    public static final int[] attrSet074 = new int[]
            {
                    0x0101031f, 0x01010322, 0x01010323,
                    0x01010324, 0x01010325, 0x01010326, 0x01010327,
                    0x01010328, 0x010103fa, 0x01010440, 0x7F040135,
                    0x7F0401d6, 0x7F04030a, 0x7F04030c, 0x7F040461,
                    0x7F040463, 0x7F040479, 0x7F04047a, 0x7F04047b,
                    0x7F04047c, 0x7F04047d
            };

    /**
     * Thirteen entries, all beginning 0x7F04, starting at 0x7F0401d6 and ending with the
     * consecutive values 0x7F040473 to 0x7F040475.
     */
    public static final int[] attrSet075 = new int[]
            {
                    0x7F0401d6, 0x7F04030c, 0x7F04030d,
                    0x7F04030e, 0x7F04031c, 0x7F04031e, 0x7F04031f,
                    0x7F040465, 0x7F040466, 0x7F040467, 0x7F040473,
                    0x7F040474, 0x7F040475
            };

    /**
     * Eighty entries. Nine begin 0x0101 at indices 0 to 8, so 0x7F040055 is at index 9, and
     * 0x7F0402ec is last at index 79.
     */
    public static final int[] attrSet076 = new int[]
            {
                    0x010100c4, 0x010100f4, 0x010100f5,
                    0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa,
                    0x010103b5, 0x010103b6, 0x7F040055, 0x7F040056,
                    0x7F040057, 0x7F04009a, 0x7F04010c, 0x7F04010d,
                    0x7F0401da, 0x7F040240, 0x7F040241, 0x7F040242,
                    0x7F040243, 0x7F040244, 0x7F040245, 0x7F040246,
                    0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024a,
                    0x7F04024b, 0x7F04024c, 0x7F04024d, 0x7F04024e,
                    0x7F04024f, 0x7F040250, 0x7F040251, 0x7F040252,
                    0x7F040253, 0x7F040254, 0x7F040255, 0x7F040256,
                    0x7F040257, 0x7F040258, 0x7F040259, 0x7F04025a,
                    0x7F04025b, 0x7F04025c, 0x7F04025d, 0x7F04025e,
                    0x7F04025f, 0x7F040260, 0x7F040261, 0x7F040263,
                    0x7F040264, 0x7F040265, 0x7F040266, 0x7F040267,
                    0x7F040268, 0x7F040269, 0x7F04026a, 0x7F04026b,
                    0x7F04026c, 0x7F04026d, 0x7F04026f, 0x7F040270,
                    0x7F040274, 0x7F040275, 0x7F040276, 0x7F040277,
                    0x7F040278, 0x7F040279, 0x7F04027a, 0x7F04027d,
                    0x7F040288, 0x7F0402df, 0x7F0402e3, 0x7F0402e8,
                    0x7F0402ec
            };

    /**
     * Nine entries: five beginning 0x0101, with 0x010100c4 at index 1 rather than 0 because
     * 0x010100af precedes it.
     */
    public static final int[] attrSet077 = new int[]
            {
                    0x010100af, 0x010100c4, 0x01010126,
                    0x01010127, 0x01010128, 0x7F04014e, 0x7F040156,
                    0x7F0402e4, 0x7F040382
            };

    /**
     * Four entries, all beginning 0x0101; 0x010100b3 at index 0 is also the sole entry of
     * attrSet002.
     */
    public static final int[] attrSet078 = new int[]
            {
                    0x010100b3, 0x010100f4, 0x010100f5,
                    0x01010181
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet079 = new int[]
            {
                    0x7F040203, 0x7F040207
            };

    /**
     * Two consecutive values at indices 0 and 1.
     */
    public static final int[] attrSet080 = new int[]
            {
                    0x010102ac, 0x010102ad
            };

    /**
     * Three entries, all beginning 0x7F04.
     */
    public static final int[] attrSet081 = new int[]
            {
                    0x7F0400bd, 0x7F0401fc, 0x7F0401fd
            };

    /**
     * Sixteen consecutive values, so index equals the value minus 0x7F0402a2; 0x7F0402b1 is at
     * index 15.
     */
    public static final int[] attrSet082 = new int[]
            {
                    0x7F0402a2, 0x7F0402a3, 0x7F0402a4,
                    0x7F0402a5, 0x7F0402a6, 0x7F0402a7, 0x7F0402a8,
                    0x7F0402a9, 0x7F0402aa, 0x7F0402ab, 0x7F0402ac,
                    0x7F0402ad, 0x7F0402ae, 0x7F0402af, 0x7F0402b0,
                    0x7F0402b1
            };

    /**
     * Four consecutive values from 0x7F040045 to 0x7F040048 at indices 0 to 3.
     */
    public static final int[] attrSet083 = new int[]
            {
                    0x7F040045, 0x7F040046, 0x7F040047,
                    0x7F040048
            };

    /**
     * Six consecutive values, so index equals the value minus 0x7F0402b6.
     */
    public static final int[] attrSet084 = new int[]
            {
                    0x7F0402b6, 0x7F0402b7, 0x7F0402b8,
                    0x7F0402b9, 0x7F0402ba, 0x7F0402bb
            };

    public static final int[] attrSet085 = new int[]
            {
                    0x01010220, 0x7F04038d, 0x7F04038e
            };

    /**
     * Twenty-one entries: six beginning 0x0101 at indices 0 to 5, then fifteen beginning 0x7F04.
     * Its 0x7F040127 is the value absent from attrSet126.
     */
    public static final int[] attrSet086 = new int[]
            {
                    0x010100d4, 0x010101b7, 0x010101b8,
                    0x010101b9, 0x010101ba, 0x010101e5, 0x7F04004c,
                    0x7F04004d, 0x7F040127, 0x7F040170, 0x7F0401f1,
                    0x7F0401f3, 0x7F0401f4, 0x7F0401f5, 0x7F0401f7,
                    0x7F0401f8, 0x7F040363, 0x7F040376, 0x7F040379,
                    0x7F0403b2, 0x7F0403b3
            };

    /**
     * Three entries, all also present in attrSet031, at different indices there.
     */
    public static final int[] attrSet087 = new int[]
            {
                    0x7F04009f, 0x7F040373, 0x7F040391
            };

    /**
     * Ten entries: 0x0101020d at index 0, then nine beginning 0x7F04.
     */
    public static final int[] attrSet088 = new int[]
            {
                    0x0101020d, 0x7F040140, 0x7F040141,
                    0x7F040142, 0x7F040143, 0x7F040319, 0x7F040355,
                    0x7F040489, 0x7F04048a, 0x7F04048b
            };

    /**
     * Ten entries: four consecutive values beginning 0x0101 at indices 0 to 3, then six beginning
     * 0x7F04.
     */
    public static final int[] attrSet089 = new int[]
            {
                    0x010101b7, 0x010101b8, 0x010101b9,
                    0x010101ba, 0x7F040211, 0x7F04021d, 0x7F04021e,
                    0x7F040225, 0x7F040226, 0x7F04022a
            };

    /**
     * Thirteen entries: 0x010101e5 at index 0, then twelve beginning 0x7F04, including 0x7F0403ac,
     * the value absent from attrSet012.
     */
    public static final int[] attrSet090 = new int[]
            {
                    0x010101e5, 0x7F04008a, 0x7F0400a1,
                    0x7F0400a3, 0x7F0400a4, 0x7F0400a5, 0x7F0400a6,
                    0x7F040363, 0x7F040376, 0x7F040379, 0x7F0403ac,
                    0x7F0403b2, 0x7F0403b3
            };

    /**
     * Three entries. 0x7F04046b is at index 2 here, at index 1 in attrSet093, which drops
     * 0x7F040099, and at index 0 in attrSet138.
     */
    public static final int[] attrSet091 = new int[]
            {
                    0x7F040085, 0x7F040099, 0x7F04046b
            };

    /**
     * Five entries, all beginning 0x7F04.
     */
    public static final int[] attrSet092 = new int[]
            {
                    0x7F04014f, 0x7F040154, 0x7F040155,
                    0x7F040157, 0x7F040235
            };

    /**
     * Two entries, attrSet091 without its middle value.
     */
    public static final int[] attrSet093 = new int[]
            {
                    0x7F040085, 0x7F04046b
            };

    /**
     * Two entries that also close attrSet024 at indices 20 and 21.
     */
    public static final int[] attrSet094 = new int[]
            {
                    0x7F040376, 0x7F040379
            };

    /**
     * Three entries; the last two match attrSet096 at indices 1 and 2, and only index 0 differs
     * between them.
     */
    public static final int[] attrSet095 = new int[]
            {
                    0x010104b6, 0x0101057f, 0x7F04028c
            };

    /**
     * Three entries, differing from attrSet095 only at index 0.
     */
    public static final int[] attrSet096 = new int[]
            {
                    0x01010034, 0x0101057f, 0x7F04028c
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet097 = new int[]
            {
                    0x7F0400c9, 0x7F04022e
            };

    /**
     * Five entries, all beginning 0x7F04.
     */
    public static final int[] attrSet098 = new int[]
            {
                    0x7F04029f, 0x7F0402a1, 0x7F040313,
                    0x7F0403bb, 0x7F04043d
            };

    /**
     * Six entries, all beginning 0x0101. Its last value, 0x010101e0, is not in attrSet100, which
     * otherwise contains every value here.
     */
    public static final int[] attrSet099 = new int[]
            {
                    0x0101000e, 0x010100d0, 0x01010194,
                    0x010101de, 0x010101df, 0x010101e0
            };

    /**
     * Twenty-three entries: thirteen beginning 0x0101 at indices 0 to 12, then ten beginning
     * 0x7F04, including 0x7F04000f, the value absent from attrSet019.
     */
    public static final int[] attrSet100 = new int[]
            {
                    0x01010002, 0x0101000e, 0x010100d0,
                    0x01010106, 0x01010194, 0x010101de, 0x010101df,
                    0x010101e1, 0x010101e2, 0x010101e3, 0x010101e4,
                    0x010101e5, 0x0101026f, 0x7F04000f, 0x7F040023,
                    0x7F040025, 0x7F04002f, 0x7F040110, 0x7F0401f7,
                    0x7F0401f8, 0x7F04031b, 0x7F04037d, 0x7F040451
            };

    /**
     * Nine entries; six consecutive values from 0x0101012c to 0x01010131 sit at indices 1 to 6.
     */
    public static final int[] attrSet101 = new int[]
            {
                    0x010100ae, 0x0101012c, 0x0101012d,
                    0x0101012e, 0x0101012f, 0x01010130, 0x01010131,
                    0x7F04034a, 0x7F0403b4
            };

    /**
     * Six consecutive values, so index equals the value minus 0x7F0402ed.
     */
    public static final int[] attrSet102 = new int[]
            {
                    0x7F0402ed, 0x7F0402ee, 0x7F0402ef,
                    0x7F0402f0, 0x7F0402f1, 0x7F0402f2
            };

    /**
     * Ten entries, all beginning 0x7F04, ending at 0x7F040461 at index 9.
     */
    public static final int[] attrSet103 = new int[]
            {
                    0x7F040031, 0x7F040032, 0x7F04015c,
                    0x7F040309, 0x7F04030b, 0x7F040335, 0x7F04034e,
                    0x7F04034f, 0x7F040350, 0x7F040461
            };

    /**
     * Eight consecutive values from 0x7F0402ff to 0x7F040306 at indices 0 to 7.
     */
    public static final int[] attrSet104 = new int[]
            {
                    0x7F0402ff, 0x7F040300, 0x7F040301,
                    0x7F040302, 0x7F040303, 0x7F040304,
                    0x7F040305, 0x7F040306
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet105 = new int[]
            {
                    0x7F04031d, 0x7F040320
            };

    /**
     * Twenty-five entries. Nine begin 0x0101, so 0x7F040064 is at index 9.
     */
    public static final int[] attrSet106 = new int[]
            {
                    0x01010095, 0x01010096, 0x01010097,
                    0x01010098, 0x010100af, 0x0101014f, 0x01010164,
                    0x010103ac, 0x01010535, 0x7F040064, 0x7F040065,
                    0x7F040368, 0x7F04040d, 0x7F04040e, 0x7F04040f,
                    0x7F040410, 0x7F040411, 0x7F04041f, 0x7F040420,
                    0x7F040421, 0x7F040422, 0x7F040424, 0x7F040425,
                    0x7F040426, 0x7F040427
            };

    /**
     * Six entries, all beginning 0x7F04.
     */
    public static final int[] attrSet107 = new int[]
            {
                    0x7F040035, 0x7F040134, 0x7F040237,
                    0x7F0402f3, 0x7F04030a, 0x7F040385
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet108 = new int[]
            {
                    0x7F040144, 0x7F040238
            };

    /**
     * Three consecutive values at indices 0 to 2.
     */
    public static final int[] attrSet109 = new int[]
            {
                    0x7F0403e4, 0x7F0403e5, 0x7F0403e6
            };

    /**
     * Five entries: three beginning 0x0101, then two beginning 0x7F04.
     */
    public static final int[] attrSet110 = new int[]
            {
                    0x01010155, 0x01010159, 0x010101a5,
                    0x7F0402b2, 0x7F040376
            };

    /**
     * Fourteen entries, all beginning 0x7F04, with 0x7F040170 at index 1.
     */
    public static final int[] attrSet111 = new int[]
            {
                    0x7F04004c, 0x7F040170, 0x7F04020f,
                    0x7F040210, 0x7F040215, 0x7F040216, 0x7F04021a,
                    0x7F04021b, 0x7F04021c, 0x7F040228, 0x7F040229,
                    0x7F04022a, 0x7F040233, 0x7F0402e5
            };

    /**
     * Five entries, all beginning 0x7F04.
     */
    public static final int[] attrSet112 = new int[]
            {
                    0x7F0401de, 0x7F040218, 0x7F0402e6,
                    0x7F040326, 0x7F04032c
            };

    /**
     * Thirty-five entries: four beginning 0x0101 at indices 0 to 3, then thirty-one beginning
     * 0x7F04 up to 0x7F040452 at index 34.
     */
    public static final int[] attrSet113 = new int[]
            {
                    0x010100b3, 0x010100d4, 0x010100dd,
                    0x0101011f, 0x7F040069, 0x7F040154, 0x7F040155,
                    0x7F040167, 0x7F040170, 0x7F0401de, 0x7F040210,
                    0x7F040212, 0x7F040214, 0x7F040215, 0x7F040216,
                    0x7F040217, 0x7F04021c, 0x7F04021d, 0x7F04021e,
                    0x7F04021f, 0x7F040220, 0x7F040221, 0x7F040222,
                    0x7F040223, 0x7F040227, 0x7F04022a, 0x7F04022b,
                    0x7F0402e5, 0x7F040376, 0x7F040379, 0x7F0403b5,
                    0x7F0403b6, 0x7F0403b7, 0x7F0403b8, 0x7F040452
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet114 = new int[]
            {
                    0x7F0400c6, 0x7F0403e3
            };

    /**
     * Nineteen entries, all beginning 0x7F04, including five consecutive values 0x7F04039c to
     * 0x7F0403a0.
     */
    public static final int[] attrSet115 = new int[]
            {
                    0x7F04003a, 0x7F040159, 0x7F04015a,
                    0x7F04015b, 0x7F04028b, 0x7F0402db, 0x7F0402e2,
                    0x7F04030f, 0x7F040317, 0x7F040322, 0x7F040364,
                    0x7F04039c, 0x7F04039d, 0x7F04039e, 0x7F04039f,
                    0x7F0403a0, 0x7F040453, 0x7F040454, 0x7F040455
            };

    /**
     * Three entries: two beginning 0x0101, then one beginning 0x7F04.
     */
    public static final int[] attrSet116 = new int[]
            {
                    0x01010176, 0x010102c9, 0x7F040323
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet117 = new int[]
            {
                    0x7F0403a9
            };

    /**
     * Five entries: two beginning 0x0101, then three beginning 0x7F04.
     */
    public static final int[] attrSet118 = new int[]
            {
                    0x010100dc, 0x0101031f, 0x7F040262,
                    0x7F04030a, 0x7F040476
            };

    /**
     * One entry, which is at index 1 of attrSet035.
     */
    public static final int[] attrSet119 = new int[]
            {
                    0x7F0402d2
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet120 = new int[]
            {
                    0x7F0402ea, 0x7F04046d
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet121 = new int[]
            {
                    0x7F040325, 0x7F04032b
            };

    /**
     * Twelve entries: three beginning 0x0101, then nine beginning 0x7F04.
     */
    public static final int[] attrSet122 = new int[]
            {
                    0x010100c4, 0x010100eb, 0x010100f1,
                    0x7F0401a2, 0x7F0401a3, 0x7F0401a4, 0x7F0401a5,
                    0x7F0401a6, 0x7F040239, 0x7F040362, 0x7F040397,
                    0x7F0403a2
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet123 = new int[]
            {
                    0x7F04020b
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet124 = new int[]
            {
                    0x7F04005f
            };

    /**
     * Seventeen entries: four beginning 0x0101 at indices 0 to 3, then thirteen beginning 0x7F04.
     */
    public static final int[] attrSet125 = new int[]
            {
                    0x010100da, 0x0101011f, 0x01010220,
                    0x01010264, 0x7F0400cb, 0x7F040107, 0x7F040145,
                    0x7F0401d9, 0x7F0401f9, 0x7F040236, 0x7F040351,
                    0x7F040352, 0x7F04036d, 0x7F04036e, 0x7F0403b9,
                    0x7F0403c2, 0x7F040477
            };

    /**
     * Ten entries with a gap: 0x7F040122 to 0x7F040126 fill indices 0 to 4, 0x7F040127 is absent,
     * so 0x7F040128 is at index 5 rather than 6.
     */
    public static final int[] attrSet126 = new int[]
            {
                    0x7F040122, 0x7F040123, 0x7F040124,
                    0x7F040125, 0x7F040126, 0x7F040128, 0x7F040129,
                    0x7F04012a, 0x7F04012b, 0x7F04012c
            };

    /**
     * Eleven entries: seven consecutive values 0x7F040117 to 0x7F04011d at indices 0 to 6, then
     * 0x7F040376 at index 7.
     */
    public static final int[] attrSet127 = new int[]
            {
                    0x7F040117, 0x7F040118, 0x7F040119,
                    0x7F04011a, 0x7F04011b, 0x7F04011c, 0x7F04011d,
                    0x7F040376, 0x7F040379, 0x7F0403b2, 0x7F0403b3
            };

    /**
     * Three entries, all beginning 0x7F04.
     */
    public static final int[] attrSet128 = new int[]
            {
                    0x7F040082, 0x7F0400fd, 0x7F040369
            };

    /**
     * Twenty-two entries: five beginning 0x0101, then seventeen beginning 0x7F04.
     */
    public static final int[] attrSet129 = new int[]
            {
                    0x0101000e, 0x01010024, 0x01010146,
                    0x010102de, 0x010102df, 0x7F0401db, 0x7F0401dc,
                    0x7F040231, 0x7F040232, 0x7F04042b, 0x7F04042c,
                    0x7F04042d, 0x7F04042e, 0x7F04042f, 0x7F040433,
                    0x7F040434, 0x7F040435, 0x7F040439, 0x7F040457,
                    0x7F040458, 0x7F040459, 0x7F04045b
            };

    /**
     * Three consecutive values at indices 0 to 2.
     */
    public static final int[] attrSet130 = new int[]
            {
                    0x7F040394, 0x7F040395, 0x7F040396
            };

    /**
     * Eight entries: 0x0101011f at index 0, then seven beginning 0x7F04.
     */
    public static final int[] attrSet131 = new int[]
            {
                    0x0101011f, 0x7F040024, 0x7F040033,
                    0x7F040049, 0x7F04004c, 0x7F04004d, 0x7F040170,
                    0x7F0402dc
            };

    /**
     * Five entries: four beginning 0x0101, then 0x7F040345 at index 4.
     */
    public static final int[] attrSet132 = new int[]
            {
                    0x010100b2, 0x01010176, 0x0101017b,
                    0x01010262, 0x7F040345
            };

    /**
     * Two entries; 0x7F04010e at index 1 here is at index 0 in attrSet150.
     */
    public static final int[] attrSet133 = new int[]
            {
                    0x010100d0, 0x7F04010e
            };

    /**
     * The same six values in the same order as attrSet008, held in a separate array object.
     */
    public static final int[] attrSet134 = new int[]
            {
                    0x0101011c, 0x01010194, 0x01010195,
                    0x01010196, 0x0101030c, 0x0101030d
            };

    /**
     * One entry, 0x01010199, the same value found at index 1 of attrSet009 and index 0 of
     * attrSet010.
     */
    public static final int[] attrSet135 = new int[]
            {
                    0x01010199
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet136 = new int[]
            {
                    0x7F040146
            };

    /**
     * Fourteen entries: three beginning 0x0101, with 0x01010142 at index 2, then eleven beginning
     * 0x7F04.
     */
    public static final int[] attrSet137 = new int[]
            {
                    0x01010124, 0x01010125, 0x01010142,
                    0x7F040387, 0x7F04039b, 0x7F0403c3, 0x7F0403c4,
                    0x7F0403c6, 0x7F040430, 0x7F040431, 0x7F040432,
                    0x7F040456, 0x7F04045d, 0x7F04045e
            };

    /**
     * One entry, 0x7F04046b, which is last in both attrSet091 and attrSet093.
     */
    public static final int[] attrSet138 = new int[]
            {
                    0x7F04046b
            };

    /**
     * Three entries, all beginning 0x0101.
     */
    public static final int[] attrSet139 = new int[]
            {
                    0x01010002, 0x010100f2, 0x0101014f
            };

    /**
     * Twenty-six entries with two gaps: 0x7F0403c7 to 0x7F0403dc fill indices 0 to 21, then
     * 0x7F0403dd and 0x7F0403df are absent, so 0x7F0403de is at 22 and 0x7F0403e2 is last at 25.
     */
    public static final int[] attrSet140 = new int[]
            {
                    0x7F0403c7, 0x7F0403c8, 0x7F0403c9,
                    0x7F0403ca, 0x7F0403cb, 0x7F0403cc, 0x7F0403cd,
                    0x7F0403ce, 0x7F0403cf, 0x7F0403d0, 0x7F0403d1,
                    0x7F0403d2, 0x7F0403d3, 0x7F0403d4, 0x7F0403d5,
                    0x7F0403d6, 0x7F0403d7, 0x7F0403d8, 0x7F0403d9,
                    0x7F0403da, 0x7F0403db, 0x7F0403dc, 0x7F0403de,
                    0x7F0403e0, 0x7F0403e1, 0x7F0403e2
            };

    /**
     * Sixteen entries: twelve beginning 0x0101 at indices 0 to 11, then four beginning 0x7F04.
     */
    public static final int[] attrSet141 = new int[]
            {
                    0x01010095, 0x01010096, 0x01010097,
                    0x01010098, 0x0101009a, 0x0101009b, 0x01010161,
                    0x01010162, 0x01010163, 0x01010164, 0x010103ac,
                    0x01010585, 0x7F0401c8, 0x7F0401d2, 0x7F0403e7,
                    0x7F04041e
            };

    /**
     * Fourteen entries: nine beginning 0x0101, then five beginning 0x7F04 from index 9.
     */
    public static final int[] attrSet142 = new int[]
            {
                    0x01010095, 0x01010096, 0x01010097,
                    0x0101014f, 0x01010161, 0x01010162, 0x01010163,
                    0x01010164, 0x010103ac, 0x7F040064, 0x7F040065,
                    0x7F040415, 0x7F04041f, 0x7F040420
            };

    /**
     * One entry; the only valid index is 0.
     */
    public static final int[] attrSet143 = new int[]
            {
                    0x7F040419
            };

    /**
     * Sixty-seven entries: seven beginning 0x0101 at indices 0 to 6, so 0x7F04006d is at index 7,
     * and 0x7F0403c1 is last at index 66.
     */
    public static final int[] attrSet144 = new int[]
            {
                    0x0101000e, 0x0101009a, 0x0101011f,
                    0x0101013f, 0x01010150, 0x01010157, 0x0101015a,
                    0x7F04006d, 0x7F04006e, 0x7F04006f, 0x7F040070,
                    0x7F040071, 0x7F040072, 0x7F040073, 0x7F040074,
                    0x7F040075, 0x7F040076, 0x7F040077, 0x7F04012d,
                    0x7F04012e, 0x7F04012f, 0x7F040130, 0x7F040131,
                    0x7F040132, 0x7F040179, 0x7F04017a, 0x7F04017b,
                    0x7F04017c, 0x7F04017d, 0x7F04017e, 0x7F040182,
                    0x7F040183, 0x7F040184, 0x7F040185, 0x7F040186,
                    0x7F040187, 0x7F040188, 0x7F04018b, 0x7F0401e0,
                    0x7F0401e1, 0x7F0401e2, 0x7F0401e3, 0x7F0401e8,
                    0x7F0401e9, 0x7F0401ea, 0x7F0401eb, 0x7F040330,
                    0x7F040331, 0x7F040332, 0x7F040333, 0x7F040334,
                    0x7F04033e, 0x7F04033f, 0x7F040340, 0x7F040347,
                    0x7F040348, 0x7F040349, 0x7F040376, 0x7F040379,
                    0x7F0403a4, 0x7F0403a5, 0x7F0403a6, 0x7F0403a7,
                    0x7F0403a8, 0x7F0403bf, 0x7F0403c0, 0x7F0403c1
            };

    /**
     * Three entries: 0x01010034 at index 0, then two consecutive values beginning 0x7F04.
     */
    public static final int[] attrSet145 = new int[]
            {
                    0x01010034, 0x7F04017f, 0x7F040180
            };

    /**
     * Thirty entries: two beginning 0x0101, then twenty-eight beginning 0x7F04.
     */
    public static final int[] attrSet146 = new int[]
            {
                    0x010100af, 0x01010140, 0x7F04007f,
                    0x7F0400d3, 0x7F0400d4, 0x7F040111, 0x7F040112,
                    0x7F040113, 0x7F040114, 0x7F040115, 0x7F040116,
                    0x7F04029e, 0x7F0402a0, 0x7F0402dd, 0x7F0402e5,
                    0x7F040311, 0x7F040312, 0x7F040345, 0x7F0403ba,
                    0x7F0403bc, 0x7F0403bd, 0x7F04043c, 0x7F040440,
                    0x7F040441, 0x7F040442, 0x7F040443, 0x7F040444,
                    0x7F040445, 0x7F040447, 0x7F040448
            };

    /**
     * Eight entries: seven beginning 0x0101, then 0x7F04004c at index 7.
     */
    public static final int[] attrSet147 = new int[]
            {
                    0x01010034, 0x01010098, 0x010100d5,
                    0x010100f6, 0x0101013f, 0x01010140, 0x0101014f,
                    0x7F04004c
            };

    /**
     * Twelve entries: eleven beginning 0x0101, then 0x7F04045f at index 11.
     */
    public static final int[] attrSet148 = new int[]
            {
                    0x01010320, 0x01010321, 0x01010322,
                    0x01010323, 0x01010324, 0x01010325, 0x01010326,
                    0x01010327, 0x01010328, 0x010103fa, 0x01010440,
                    0x7F04045f
            };

    /**
     * Eleven entries: 0x010100d0 at index 0, then ten beginning 0x7F04.
     */
    public static final int[] attrSet149 = new int[]
            {
                    0x010100d0, 0x7F040042, 0x7F04010a,
                    0x7F04010b, 0x7F04016b, 0x7F040238, 0x7F040307,
                    0x7F040335, 0x7F0403a3, 0x7F040460, 0x7F040462
            };

    /**
     * Five entries; four consecutive values 0x7F04035e to 0x7F040361 sit at indices 1 to 4.
     */
    public static final int[] attrSet150 = new int[]
            {
                    0x7F04010e, 0x7F04035e, 0x7F04035f,
                    0x7F040360, 0x7F040361
            };

    /**
     * Five entries; 0x01010000 at index 0 is the smallest value in any array here.
     */
    public static final int[] attrSet151 = new int[]
            {
                    0x01010000, 0x010100da, 0x7F040327,
                    0x7F04032a, 0x7F040428
            };

    /**
     * Three entries: 0x010100d4, then two consecutive values beginning 0x7F04.
     */
    public static final int[] attrSet152 = new int[]
            {
                    0x010100d4, 0x7F04004c, 0x7F04004d
            };

    /**
     * One entry, 0x010100c4, which is also index 0 of attrSet040, attrSet041, attrSet044,
     * attrSet045, attrSet076 and attrSet122, but index 1 of attrSet077.
     */
    public static final int[] attrSet153 = new int[]
            {
                    0x010100c4
            };

    /**
     * Three entries, all beginning 0x0101.
     */
    public static final int[] attrSet154 = new int[]
            {
                    0x010100d0, 0x010100f2, 0x010100f3
            };

    /**
     * Fifteen entries: 0x010100d0 at index 0, then fourteen beginning 0x7F04.
     */
    public static final int[] attrSet155 = new int[]
            {
                    0x010100d0, 0x7F040000, 0x7F040001,
                    0x7F0400c5, 0x7F04016b, 0x7F0401fa, 0x7F0401fb,
                    0x7F040307, 0x7F04030c, 0x7F040321, 0x7F040335,
                    0x7F040375, 0x7F040460, 0x7F040469, 0x7F040472
            };

    /**
     * Two entries, both beginning 0x7F04.
     */
    public static final int[] attrSet156 = new int[]
            {
                    0x7F0400de, 0x7F0401d0
            };

    /**
     * Eleven entries, all beginning 0x7F04.
     */
    public static final int[] attrSet157 = new int[]
            {
                    0x7F04003c, 0x7F040175, 0x7F040177,
                    0x7F0401dd, 0x7F040383, 0x7F040386, 0x7F040389,
                    0x7F04038a, 0x7F04038b, 0x7F04046c, 0x7F040470
            };

    /**
     * One entry, 0x7F040109, which sits at index 34 of attrSet041.
     */
    public static final int[] attrSet158 = new int[]
            {
                    0x7F040109
            };

}
