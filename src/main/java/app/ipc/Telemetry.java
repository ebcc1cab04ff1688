/*
 * Holds one shared Feature named CLIENT_TELEMETRY with version 1, and an array containing only it.
 */
package app.ipc;

import com.google.android.gms.common.Feature;

public final class Telemetry {

	public static final Feature clientTelemetry;
	public static final Feature[] features;

	static {
		clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);
		features = new Feature[] {clientTelemetry};
	}
}
