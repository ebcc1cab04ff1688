package app.ipc;

import w1.c_2;

/**
 * features lists clientTelemetry as its only entry.
 */
public final class Telemetry {

	public static final c_2 clientTelemetry;
	public static final c_2[] features;

	static {
		clientTelemetry = new c_2("CLIENT_TELEMETRY", 1L);
		features = new c_2[] {clientTelemetry};
	}
}
