/*
 * Configures the map's location component through its settings builder: the puck, whether the
 * component shows at all, and whether the puck turns with heading.
 */
package com.eltatec.ui.component.main.screen;

import com.mapbox.maps.plugin.LocationPuck2D;
import com.mapbox.maps.plugin.PuckBearing;
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LocationPuckSettings implements Function1 {
    public final boolean followHeading;
    public final boolean showAccuracy;
    public final boolean locationEnabled;
    public final boolean permissionGranted;

    public LocationPuckSettings(boolean followHeading, boolean showAccuracy, boolean locationEnabled, boolean permissionGranted) {
        this.followHeading = followHeading;
        this.showAccuracy = showAccuracy;
        this.locationEnabled = locationEnabled;
        this.permissionGranted = permissionGranted;
    }

    @Override
    public final Object invoke(Object p1) {
        LocationComponentSettings.Builder builder = (LocationComponentSettings.Builder) p1;
        // The last argument is 1 only when followHeading is off and showAccuracy is on; with
        // followHeading true it is 0 whatever showAccuracy is.
        builder.setLocationPuck(new LocationPuck2D(null, null, null, null, !followHeading && showAccuracy ? 1f : 0f));
        builder.setEnabled(locationEnabled && permissionGranted);
        builder.setPuckBearing(PuckBearing.HEADING);
        // Bearing is always set to HEADING but only switched on when following heading with
        // permission granted.
        builder.setPuckBearingEnabled(followHeading && permissionGranted);
        return Unit.INSTANCE;
    }
}
