package dk.jalrolix.phg.device_communication;

public final class R {
    private R() {}

    public static final class string {
        public static int service_description = 2131820975;

        private string() {}
    }
}
