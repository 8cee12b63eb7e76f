/*
 * Re-exports string resource ids from the app's generated R class as static final fields in this
 * package, so code here can refer to them without importing R.
 */
package app.resources;

import com.box.satrizon.iotshomeplus.R;

public final class AppResources {

    public static final int app_name = R.string.app_name;
    public static final int location_permission_denied = R.string.location_permission_denied;
    public static final int permission_rationale_location;
    public static final int permission_required_toast;
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

    static {
        // Assigning in the static block yields the same final values as inline initializers.
        permission_rationale_location = R.string.permission_rationale_location;
        permission_required_toast = R.string.permission_required_toast;
    }
}
