/*
 * Declares 28 static int arrays and 217 static int constants, with no methods, so the class is
 * pure data and nothing in it reads, checks or links one field to another. Every field is set once
 * when the class loads and is never reassigned. Each scalar is a compile-time constant, so javac
 * copies its value into any class that uses it, and changing one means rebuilding those users,
 * while array contents are read at run time. final fixes which array each field points to but not
 * its elements, which any code with access can overwrite for the whole process.
 */
package app.resource;

// Resource id arrays and the index constants that go with them.
public final class StyleableResources {
  /**
   * 29 entries with indices 0 to 28, in strictly ascending order with no repeats, as every array
   * in this class is; inserting a value mid-array moves each later value up one position, so
   * anything that reaches an element by a fixed position would then land on a different one.
   */
  public static final int[] resourceIdArray01 = {
  2130968646,
  2130968653,
  2130968654,
  2130968802,
  2130968803,
  2130968804,
  2130968805,
  2130968806,
  2130968807,
  2130968846,
  2130968874,
  2130968875,
  2130968902,
  2130968996,
  2130969003,
  2130969011,
  2130969012,
  2130969015,
  2130969029,
  2130969049,
  2130969161,
  2130969242,
  2130969298,
  2130969315,
  2130969316,
  2130969413,
  2130969416,
  2130969516,
  2130969526,
  };
  /**
   * These six constants are not in sorted order, and the compiler ties them to no array, so their
   * grouping after resourceIdArray01 comes only from where they sit in the source.
   */
  public static final int indexConstant001 = 3;
  public static final int indexConstant002 = 4;
  public static final int indexConstant003 = 29;
  public static final int indexConstant004 = 14;
  public static final int indexConstant005 = 6;
  public static final int indexConstant006 = 15;
  
  /**
   * A single-element array, so its only valid index is 0 and any other index throws
   * ArrayIndexOutOfBoundsException; its value also opens resourceIdArray14, but the two are
   * separate objects, so writing to one leaves the other unchanged.
   */
  public static final int[] resourceIdArray02 = {
  16842931,
  };
  /**
   * Like every constant here, each is an independent literal, so editing one changes no other
   * field.
   */
  public static final int indexConstant007 = 115;
  public static final int indexConstant008 = 5;
  public static final int indexConstant009 = 9;
  
  /**
   * Another one-element array; 16843071 occurs in no other array of this class.
   */
  public static final int[] resourceIdArray03 = {
  16843071,
  };
  /**
   * 123 is one below 124, the largest value any constant in this class holds, and 0 is the
   * smallest.
   */
  public static final int indexConstant010 = 123;
  public static final int indexConstant011 = 3;
  public static final int indexConstant012 = 11;
  
  /**
   * Five of its six values, all but 2130968764, also occur in resourceIdArray01, yet the arrays
   * are distinct, so editing a shared value in one does not change the other.
   */
  public static final int[] resourceIdArray04 = {
  2130968646,
  2130968653,
  2130968764,
  2130968996,
  2130969416,
  2130969526,
  };
  public static final int indexConstant013 = 18;
  public static final int indexConstant014 = 120;
  public static final int indexConstant015 = 2;
  public static final int indexConstant016 = 11;
  
  /**
   * Its first entry, 16842994, is the only value below 2,000,000,000 here and is also the middle
   * entry of resourceIdArray28.
   */
  public static final int[] resourceIdArray05 = {
  16842994,
  2130968702,
  2130968703,
  2130969150,
  2130969151,
  2130969237,
  2130969371,
  2130969377,
  };
  /**
   * This run holds 0 four times, in indexConstant017, 020, 023 and 024, so equal values are
   * allowed and only a constant's name tells it apart.
   */
  public static final int indexConstant017 = 0;
  public static final int indexConstant018 = 2;
  public static final int indexConstant019 = 15;
  public static final int indexConstant020 = 0;
  public static final int indexConstant021 = 28;
  public static final int indexConstant022 = 1;
  public static final int indexConstant023 = 0;
  public static final int indexConstant024 = 0;
  
  public static final int[] resourceIdArray06 = {
  16843033,
  2130969391,
  2130969514,
  2130969515,
  };
  public static final int indexConstant025 = 2;
  public static final int indexConstant026 = 9;
  public static final int indexConstant027 = 5;
  public static final int indexConstant028 = 4;
  
  /**
   * Its first value, 16843074, is also the third entry of resourceIdArray23, and its last three
   * run consecutively from 2130969509 to 2130969511.
   */
  public static final int[] resourceIdArray07 = {
  16843074,
  2130969509,
  2130969510,
  2130969511,
  };
  public static final int indexConstant029 = 117;
  public static final int indexConstant030 = 11;
  public static final int indexConstant031 = 8;
  public static final int indexConstant032 = 27;
  
  /**
   * Seven entries; the first, 16842804, also opens resourceIdArray09, and the next four run
   * consecutively from 16843117 to 16843120.
   */
  public static final int[] resourceIdArray08 = {
  16842804,
  16843117,
  16843118,
  16843119,
  16843120,
  16843666,
  16843667,
  };
  /**
   * Start of the longest run of constants, 185 of them through indexConstant217, with many
   * repeated values; since each is a separate compile-time constant, changing a value here leaves
   * the old number in any user class that is not recompiled.
   */
  public static final int indexConstant033 = 11;
  public static final int indexConstant034 = 28;
  public static final int indexConstant035 = 11;
  public static final int indexConstant036 = 1;
  public static final int indexConstant037 = 3;
  public static final int indexConstant038 = 1;
  public static final int indexConstant039 = 5;
  public static final int indexConstant040 = 2;
  public static final int indexConstant041 = 10;
  public static final int indexConstant042 = 7;
  public static final int indexConstant043 = 25;
  public static final int indexConstant044 = 0;
  public static final int indexConstant045 = 14;
  public static final int indexConstant046 = 1;
  public static final int indexConstant047 = 7;
  public static final int indexConstant048 = 5;
  public static final int indexConstant049 = 6;
  public static final int indexConstant050 = 27;
  public static final int indexConstant051 = 17;
  public static final int indexConstant052 = 3;
  public static final int indexConstant053 = 23;
  public static final int indexConstant054 = 1;
  public static final int indexConstant055 = 2;
  public static final int indexConstant056 = 2;
  public static final int indexConstant057 = 21;
  public static final int indexConstant058 = 3;
  public static final int indexConstant059 = 6;
  public static final int indexConstant060 = 2;
  /**
   * One of eleven constants across the class that hold 114 to 124, each of those values exactly
   * once, with 115, 117, 120 and 123 in earlier runs; apart from these and the 84 below, every
   * constant value is 29 or less.
   */
  public static final int indexConstant061 = 114;
  public static final int indexConstant062 = 2;
  public static final int indexConstant063 = 19;
  public static final int indexConstant064 = 6;
  public static final int indexConstant065 = 0;
  public static final int indexConstant066 = 3;
  public static final int indexConstant067 = 0;
  public static final int indexConstant068 = 7;
  /**
   * 84 is the only constant value between 30 and 113.
   */
  public static final int indexConstant069 = 84;
  public static final int indexConstant070 = 3;
  public static final int indexConstant071 = 2;
  public static final int indexConstant072 = 3;
  public static final int indexConstant073 = 0;
  public static final int indexConstant074 = 0;
  public static final int indexConstant075 = 14;
  public static final int indexConstant076 = 1;
  public static final int indexConstant077 = 7;
  public static final int indexConstant078 = 1;
  public static final int indexConstant079 = 1;
  public static final int indexConstant080 = 4;
  public static final int indexConstant081 = 2;
  public static final int indexConstant082 = 0;
  public static final int indexConstant083 = 10;
  public static final int indexConstant084 = 20;
  public static final int indexConstant085 = 2;
  public static final int indexConstant086 = 12;
  public static final int indexConstant087 = 2;
  public static final int indexConstant088 = 2;
  public static final int indexConstant089 = 0;
  public static final int indexConstant090 = 3;
  public static final int indexConstant091 = 5;
  public static final int indexConstant092 = 13;
  public static final int indexConstant093 = 121;
  public static final int indexConstant094 = 4;
  public static final int indexConstant095 = 3;
  public static final int indexConstant096 = 6;
  public static final int indexConstant097 = 6;
  public static final int indexConstant098 = 8;
  public static final int indexConstant099 = 26;
  public static final int indexConstant100 = 3;
  public static final int indexConstant101 = 5;
  public static final int indexConstant102 = 1;
  public static final int indexConstant103 = 1;
  public static final int indexConstant104 = 14;
  public static final int indexConstant105 = 13;
  public static final int indexConstant106 = 17;
  public static final int indexConstant107 = 18;
  public static final int indexConstant108 = 0;
  public static final int indexConstant109 = 1;
  public static final int indexConstant110 = 25;
  public static final int indexConstant111 = 4;
  public static final int indexConstant112 = 17;
  public static final int indexConstant113 = 16;
  public static final int indexConstant114 = 0;
  public static final int indexConstant115 = 9;
  public static final int indexConstant116 = 16;
  public static final int indexConstant117 = 5;
  public static final int indexConstant118 = 15;
  public static final int indexConstant119 = 8;
  public static final int indexConstant120 = 1;
  public static final int indexConstant121 = 0;
  public static final int indexConstant122 = 18;
  public static final int indexConstant123 = 1;
  public static final int indexConstant124 = 26;
  public static final int indexConstant125 = 6;
  public static final int indexConstant126 = 20;
  public static final int indexConstant127 = 3;
  public static final int indexConstant128 = 7;
  public static final int indexConstant129 = 4;
  public static final int indexConstant130 = 2;
  public static final int indexConstant131 = 0;
  public static final int indexConstant132 = 16;
  public static final int indexConstant133 = 118;
  public static final int indexConstant134 = 10;
  public static final int indexConstant135 = 5;
  public static final int indexConstant136 = 12;
  public static final int indexConstant137 = 4;
  public static final int indexConstant138 = 12;
  public static final int indexConstant139 = 21;
  public static final int indexConstant140 = 4;
  /**
   * 124 is the largest value held by any constant in this class.
   */
  public static final int indexConstant141 = 124;
  public static final int indexConstant142 = 6;
  public static final int indexConstant143 = 2;
  public static final int indexConstant144 = 10;
  public static final int indexConstant145 = 14;
  public static final int indexConstant146 = 1;
  public static final int indexConstant147 = 12;
  public static final int indexConstant148 = 0;
  public static final int indexConstant149 = 9;
  public static final int indexConstant150 = 20;
  public static final int indexConstant151 = 1;
  public static final int indexConstant152 = 2;
  public static final int indexConstant153 = 0;
  public static final int indexConstant154 = 8;
  public static final int indexConstant155 = 14;
  public static final int indexConstant156 = 2;
  public static final int indexConstant157 = 8;
  public static final int indexConstant158 = 4;
  public static final int indexConstant159 = 0;
  public static final int indexConstant160 = 13;
  public static final int indexConstant161 = 13;
  public static final int indexConstant162 = 0;
  public static final int indexConstant163 = 8;
  public static final int indexConstant164 = 4;
  public static final int indexConstant165 = 12;
  public static final int indexConstant166 = 4;
  public static final int indexConstant167 = 24;
  public static final int indexConstant168 = 22;
  public static final int indexConstant169 = 5;
  public static final int indexConstant170 = 10;
  public static final int indexConstant171 = 7;
  public static final int indexConstant172 = 0;
  public static final int indexConstant173 = 116;
  public static final int indexConstant174 = 122;
  public static final int indexConstant175 = 1;
  public static final int indexConstant176 = 0;
  public static final int indexConstant177 = 10;
  public static final int indexConstant178 = 17;
  public static final int indexConstant179 = 3;
  public static final int indexConstant180 = 22;
  public static final int indexConstant181 = 1;
  public static final int indexConstant182 = 7;
  public static final int indexConstant183 = 13;
  public static final int indexConstant184 = 5;
  public static final int indexConstant185 = 5;
  public static final int indexConstant186 = 1;
  public static final int indexConstant187 = 3;
  public static final int indexConstant188 = 11;
  public static final int indexConstant189 = 2;
  public static final int indexConstant190 = 13;
  public static final int indexConstant191 = 13;
  public static final int indexConstant192 = 9;
  public static final int indexConstant193 = 0;
  public static final int indexConstant194 = 1;
  public static final int indexConstant195 = 12;
  public static final int indexConstant196 = 15;
  public static final int indexConstant197 = 5;
  public static final int indexConstant198 = 7;
  public static final int indexConstant199 = 3;
  public static final int indexConstant200 = 0;
  public static final int indexConstant201 = 4;
  public static final int indexConstant202 = 7;
  public static final int indexConstant203 = 1;
  public static final int indexConstant204 = 8;
  public static final int indexConstant205 = 12;
  public static final int indexConstant206 = 19;
  public static final int indexConstant207 = 15;
  public static final int indexConstant208 = 10;
  public static final int indexConstant209 = 22;
  public static final int indexConstant210 = 3;
  public static final int indexConstant211 = 2;
  public static final int indexConstant212 = 0;
  public static final int indexConstant213 = 119;
  public static final int indexConstant214 = 9;
  public static final int indexConstant215 = 0;
  public static final int indexConstant216 = 3;
  public static final int indexConstant217 = 4;
  
  /**
   * No constants follow this or any later array. Of its 21 entries, the values 2130968975,
   * 2130968984, 2130969465 and 2130969493 are also the last four entries of resourceIdArray24,
   * interleaved here with 2130969073 and 2130969143.
   */
  public static final int[] resourceIdArray09 = {
  16842804,
  2130968639,
  2130968640,
  2130968641,
  2130968642,
  2130968643,
  2130968883,
  2130968884,
  2130968885,
  2130968886,
  2130968888,
  2130968889,
  2130968890,
  2130968891,
  2130968953,
  2130968975,
  2130968984,
  2130969073,
  2130969143,
  2130969465,
  2130969493,
  };
  
  /**
   * The largest array, 125 entries with indices 0 to 124, holding long runs of consecutive values
   * such as 2130968577 to 2130968589; its last entry, 2130969585, is the largest value in the
   * class and stays below Integer.MAX_VALUE, 2147483647, above which a literal would not compile
   * as an int.
   */
  public static final int[] resourceIdArray10 = {
  16842839,
  16842926,
  2130968577,
  2130968578,
  2130968579,
  2130968580,
  2130968581,
  2130968582,
  2130968583,
  2130968584,
  2130968585,
  2130968586,
  2130968587,
  2130968588,
  2130968589,
  2130968591,
  2130968592,
  2130968593,
  2130968594,
  2130968595,
  2130968596,
  2130968597,
  2130968598,
  2130968599,
  2130968600,
  2130968601,
  2130968602,
  2130968603,
  2130968604,
  2130968605,
  2130968606,
  2130968607,
  2130968611,
  2130968618,
  2130968619,
  2130968620,
  2130968621,
  2130968638,
  2130968677,
  2130968695,
  2130968696,
  2130968697,
  2130968698,
  2130968699,
  2130968705,
  2130968706,
  2130968719,
  2130968728,
  2130968772,
  2130968773,
  2130968774,
  2130968775,
  2130968776,
  2130968777,
  2130968778,
  2130968785,
  2130968786,
  2130968793,
  2130968817,
  2130968865,
  2130968870,
  2130968871,
  2130968876,
  2130968878,
  2130968894,
  2130968895,
  2130968898,
  2130968899,
  2130968901,
  2130969011,
  2130969027,
  2130969146,
  2130969147,
  2130969148,
  2130969149,
  2130969152,
  2130969153,
  2130969154,
  2130969155,
  2130969156,
  2130969157,
  2130969158,
  2130969159,
  2130969160,
  2130969268,
  2130969269,
  2130969270,
  2130969297,
  2130969299,
  2130969319,
  2130969321,
  2130969322,
  2130969323,
  2130969348,
  2130969351,
  2130969353,
  2130969354,
  2130969388,
  2130969389,
  2130969429,
  2130969476,
  2130969478,
  2130969479,
  2130969480,
  2130969482,
  2130969483,
  2130969484,
  2130969485,
  2130969488,
  2130969489,
  2130969528,
  2130969529,
  2130969530,
  2130969531,
  2130969566,
  2130969576,
  2130969577,
  2130969578,
  2130969579,
  2130969580,
  2130969581,
  2130969582,
  2130969583,
  2130969584,
  2130969585,
  };
  
  /**
   * A one-element array whose value, 2130968625, appears nowhere else in the class.
   */
  public static final int[] resourceIdArray11 = {
  2130968625,
  };
  
  /**
   * None of its four values occurs in any other array.
   */
  public static final int[] resourceIdArray12 = {
  16843015,
  2130968700,
  2130968707,
  2130968708,
  };
  
  /**
   * Nine entries; 2130968875 is shared with resourceIdArray01 and 16842927 with resourceIdArray25,
   * its only overlaps with other arrays.
   */
  public static final int[] resourceIdArray13 = {
  16842927,
  16842948,
  16843046,
  16843047,
  16843048,
  2130968875,
  2130968877,
  2130969200,
  2130969366,
  };
  
  /**
   * Its first entry matches the lone value of resourceIdArray02, and 16842996 and 16842997 are
   * consecutive.
   */
  public static final int[] resourceIdArray14 = {
  16842931,
  16842996,
  16842997,
  16843137,
  };
  
  /**
   * Two consecutive values, so the only valid indices are 0 and 1.
   */
  public static final int[] resourceIdArray15 = {
  16843436,
  16843437,
  };
  
  /**
   * Five of its six entries, all but 16843232, also appear in resourceIdArray17.
   */
  public static final int[] resourceIdArray16 = {
  16842766,
  16842960,
  16843156,
  16843230,
  16843231,
  16843232,
  };
  
  /**
   * 23 entries, 13 below 2,000,000,000 followed by 10 large ones; 16843233 through 16843237 form a
   * run of five consecutive values.
   */
  public static final int[] resourceIdArray17 = {
  16842754,
  16842766,
  16842960,
  16843014,
  16843156,
  16843230,
  16843231,
  16843233,
  16843234,
  16843235,
  16843236,
  16843237,
  16843375,
  2130968590,
  2130968608,
  2130968610,
  2130968627,
  2130968801,
  2130969022,
  2130969023,
  2130969250,
  2130969364,
  2130969533,
  };
  
  /**
   * 16843052 to 16843057 form a run of six consecutive values, and the first entry, 16842926, is
   * also the second entry of resourceIdArray10.
   */
  public static final int[] resourceIdArray18 = {
  16842926,
  16843052,
  16843053,
  16843054,
  16843055,
  16843056,
  16843057,
  2130969313,
  2130969411,
  };
  
  /**
   * 16843126 is shared with resourceIdArray22, where it is the second value.
   */
  public static final int[] resourceIdArray19 = {
  16843126,
  16843465,
  2130969259,
  };
  
  /**
   * Neither value occurs in another array.
   */
  public static final int[] resourceIdArray20 = {
  2130969261,
  2130969267,
  };
  
  /**
   * 17 entries; the first, 16842970, is also the second value of resourceIdArray26.
   */
  public static final int[] resourceIdArray21 = {
  16842970,
  16843039,
  16843296,
  16843364,
  2130968757,
  2130968794,
  2130968856,
  2130968991,
  2130969024,
  2130969075,
  2130969317,
  2130969318,
  2130969346,
  2130969347,
  2130969412,
  2130969420,
  2130969568,
  };
  
  /**
   * 2130969298 here also appears in resourceIdArray01 and resourceIdArray25.
   */
  public static final int[] resourceIdArray22 = {
  16842930,
  16843126,
  16843131,
  16843362,
  2130969298,
  };
  
  /**
   * 14 entries; the first two are consecutive, and the third, 16843074, is also the first entry of
   * resourceIdArray07.
   */
  public static final int[] resourceIdArray23 = {
  16843044,
  16843045,
  16843074,
  2130969370,
  2130969390,
  2130969425,
  2130969426,
  2130969430,
  2130969503,
  2130969504,
  2130969505,
  2130969538,
  2130969545,
  2130969546,
  };
  
  /**
   * Twelve values below 2,000,000,000 come first, then four large values that all occur in
   * resourceIdArray09 as well.
   */
  public static final int[] resourceIdArray24 = {
  16842901,
  16842902,
  16842903,
  16842904,
  16842906,
  16842907,
  16843105,
  16843106,
  16843107,
  16843108,
  16843692,
  16844165,
  2130968975,
  2130968984,
  2130969465,
  2130969493,
  };
  
  /**
   * 30 entries, one more than resourceIdArray01, with which it shares ten values, including the
   * run 2130968802 to 2130968807.
   */
  public static final int[] resourceIdArray25 = {
  16842927,
  16843072,
  2130968701,
  2130968765,
  2130968766,
  2130968802,
  2130968803,
  2130968804,
  2130968805,
  2130968806,
  2130968807,
  2130969161,
  2130969162,
  2130969193,
  2130969201,
  2130969239,
  2130969240,
  2130969298,
  2130969413,
  2130969414,
  2130969415,
  2130969516,
  2130969518,
  2130969519,
  2130969520,
  2130969521,
  2130969522,
  2130969523,
  2130969524,
  2130969525,
  };
  
  /**
   * 16842752 is the smallest value in any array of this class.
   */
  public static final int[] resourceIdArray26 = {
  16842752,
  16842970,
  2130969263,
  2130969266,
  2130969495,
  };
  
  /**
   * The two large entries, 2130968655 and 2130968656, are consecutive.
   */
  public static final int[] resourceIdArray27 = {
  16842964,
  2130968655,
  2130968656,
  };
  
  /**
   * The last of the 28 arrays; its first value, 16842960, also sits in resourceIdArray16 and
   * resourceIdArray17, and its last two values are consecutive.
   */
  public static final int[] resourceIdArray28 = {
  16842960,
  16842994,
  16842995,
  };
  
}
