package com.lorlebex.meterreading;

/**
 * An enum listing all available meter appearance types and their string values.
 *
 * @see <a href="../../../readme.html">readme</a>
 */
public enum MeterAppearance
{
    MECHANICAL_BLACK("mechanical_black"), /**< Mechanical meters with black digits. */
    MECHANICAL_WHITE("mechanical_white"), /**< Mechanical meters with white digits. */
    LCD("lcd"), /**< LCD meters. */
    LCD_EDL21("lcd_edl21"), /**< LCD meters of EDL21 type. */
    BLOOD_PRESSURE("blood_pressure"), /**< Blood pressure LCD displays. */
    MECHANICAL_BLACK_OR_LCD_EDL21("mechanical_black_or_lcd_edl21"), /**< Combination of {@link MeterAppearance#MECHANICAL_BLACK} and {@link MeterAppearance#LCD_EDL21}. */
    AUTO_DE_WATER_HOME("auto_de_water_home"), /**< Water meters for homes in Germany. */
	AUTO_DE_GAS_HOME("auto_de_gas_home"), /**< Gas meters for homes in Germany. */
	/**
	 * UNKNOWN shares the string "invalid" with INVALID, so parsing that string always gives
	 * INVALID, never UNKNOWN.
	 */
	@Deprecated UNKNOWN("invalid"), /**< Unknown meter appearance. */
	/**
	 * INVALID is the default recognized appearance and the only one that isFullConfigurationValid
	 * checks without calling native code.
	 */
	INVALID("invalid"); /**< Unknown and invalid meter appearance. Same string value as {@link MeterAppearance#UNKNOWN}. */

    /** @return Returns String representation of the meter appearance. */
    public String getStringValue()
    {
        return stringValue;
    }

    private MeterAppearance(String value)
    {
        this.stringValue = value;
    }

    /**
     * Parses String representation of a meter appearance and returns the related enum value.
     *
     * @param input String representation of the meter appearance.
     *
     * @return Returns the meter appearance corresponding to the parsed String.
     * @throws EnumConstantNotPresentException Thrown if the meter appearance is unknown.
     */
    public static MeterAppearance meterAppearanceFromString(String input)
    {
        // Matching is case-sensitive, unlike BarcodeFormat; a null input throws
        // NullPointerException at the switch.
        switch (input)
        {
            case "mechanical_black":
                return MeterAppearance.MECHANICAL_BLACK;
            case "mechanical_white":
                return MeterAppearance.MECHANICAL_WHITE;
            case "lcd":
                return MeterAppearance.LCD;
            case "lcd_edl21":
                return MeterAppearance.LCD_EDL21;
            case "blood_pressure":
                return MeterAppearance.BLOOD_PRESSURE;
            case "mechanical_black_or_lcd_edl21":
                return MeterAppearance.MECHANICAL_BLACK_OR_LCD_EDL21;
			case "auto_de_water_home":
				return MeterAppearance.AUTO_DE_WATER_HOME;
			case "auto_de_gas_home":
				return MeterAppearance.AUTO_DE_GAS_HOME;
            // The "invalid" case returns INVALID only; UNKNOWN cannot be produced by parsing.
            case "invalid":
                return MeterAppearance.INVALID;
            default:
                throw new EnumConstantNotPresentException(MeterAppearance.class, input);
        }
    }
	
	private final String stringValue; /**< String representation of the meter appearance */
}
