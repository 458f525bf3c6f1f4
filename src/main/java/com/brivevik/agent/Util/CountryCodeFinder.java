package com.brivevik.agent.Util;

/**
 * Splits the country calling code off an international number.
 */
public class CountryCodeFinder {

    /**
     * The longest of the codes the number starts with.
     *
     * @param codes  country calling codes, digits only
     * @param number the number's digits, without the leading '+'
     * @return the code, or "" when none matches
     */
    public String findCountryCode(String[] codes, String number) {
        String found = "";
        if (codes == null || number == null) {
            return found;
        }
        for (String code : codes) {
            if (code != null && !code.isEmpty() && code.length() > found.length() && number.startsWith(code)) {
                found = code;
            }
        }
        return found;
    }
}
