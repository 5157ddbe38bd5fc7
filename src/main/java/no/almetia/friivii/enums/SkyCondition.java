/*
 * Maps integer sky-condition codes to named constants, with each constant keeping its code in id.
 */
package no.almetia.friivii.enums;

public enum SkyCondition {

	SUN(1), LIGHTCLOUD(2), PARTLYCLOUD(3), CLOUD(4), LIGHTRAINSUN(5), LIGHTRAINTHUNDERSUN(6), SLEETSUN(7), SNOWSUN(8), LIGHTRAIN(9), RAIN(10), RAINTHUNDER(
			11), SLEET(12), SNOW(13), SNOWTHUNDER(14), FOG(15), SUN_WINTER_DARKNESS(16), LIGHTCLOUD_WINTER_DARKNESS(17), LIGHTRAINSUN_WINTER_DARKNESS(
			18), SNOWSUN_WINTER_DARKNESS(19), SLEETSUNTHUNDER(20), SNOWSUNTHUNDER(21), LIGHTRAINTHUNDER(22), SLEETTHUNDER(23);

	private int id;

	private SkyCondition(int id) {
		this.id = id;
	}

	/**
	 * Scans values() in order and returns the constant whose id equals the argument, so 4 gives
	 * CLOUD and 0 gives null.
	 */
	public static SkyCondition getById(int id) {
		for (SkyCondition type : SkyCondition.values()) {
			if (id == type.id) {
				return type;
			}
		}
		return null;
	}
}
