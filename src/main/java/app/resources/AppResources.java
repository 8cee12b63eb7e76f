package app.resources;

public final class AppResources {

    public static final int app_name = 2131690071;
    public static final int location_permission_denied = 2131690163;
    public static final int permission_rationale_location;
    public static final int permission_required_toast;
    public static final int status_bar_notification_info_overflow = 2131690238;

    static {
        // Assigned in the static block rather than at declaration, so these two are not
        // compile-time constants and are not inlined into callers.
        permission_rationale_location = 2131690234;
        permission_required_toast = 2131690235;
    }
}
