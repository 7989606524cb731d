package br.com.pelnero;

public final class R {
    private R() {}
    public static final class mipmap { public static int ic_launcher = 0x7F020000, ic_launcher_round = 0x7F020001; private mipmap() {} }
    public static final class drawable { public static int mp_logo = 0x7F010000; private drawable() {} }
    public static final class raw { public static int alert_1 = 0x7F030000, alert_2 = 0x7F030002, alert_3 = 0x7F030008, alert_4 = 0x7F030009, alert_5 = 0x7F03000A, alert_6 = 0x7F03000B, alert_7 = 0x7F03000C, alert_8 = 0x7F03000D, alert_100 = 0x7F030001, alert_201 = 0x7F030003, alert_202 = 0x7F030004, alert_203 = 0x7F030005, alert_204 = 0x7F030006, alert_205 = 0x7F030007, alert_98 = 0x7F03000E, alert_99 = 0x7F03000F; private raw() {} }
}
