package com.lanlalor.btmanager;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int bca_image                     =  0x7f08005d;
        public static int blood_pressure                =  0x7f08005e;
        public static int cardio                        =  0x7f080069;
        public static int ecg                           =  0x7f08006f;
        public static int glucometer                    =  0x7f080073;
        public static int inr                           =  0x7f080087;
        public static int med_monitor                   =  0x7f080092;
        public static int peak_flow_meter               =  0x7f0800ae;
        public static int pulse_oximeter                =  0x7f0800af;
        public static int respiration_rate              =  0x7f0800b0;
        public static int sabte                         =  0x7f0800b1;
        public static int strength_fitness              =  0x7f0800b2;
        public static int thermometer                   =  0x7f0800b5;
        public static int unknown                       =  0x7f0800b8;
        public static int weigh_scale                   =  0x7f0800b9;
    }
}
