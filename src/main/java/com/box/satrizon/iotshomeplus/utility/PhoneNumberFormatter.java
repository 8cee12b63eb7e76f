/*
 * Checks a phone number written as country code followed by digits, and returns it rebuilt from
 * that code, or an empty string when it does not fit. A negative defaultCountryCode makes the
 * method pick the code from the leading digits; otherwise the given code is used and the number
 * must start with it. Each known code strips its prefix, requires the rest to parse as a
 * non-negative long, and joins prefix and rest again. An unknown code returns the input unchanged.
 */
package com.box.satrizon.iotshomeplus.utility;

public class PhoneNumberFormatter {
    public static String normalizePhoneNumber(String phoneNumber, int defaultCountryCode) {
        // Null or empty input gives an empty string before any code lookup.
        if (phoneNumber == null || phoneNumber.equals(""))
            return "";

        int countryCode;
        if (defaultCountryCode < 0) {
            String phonePrefix2 = "";
            String phonePrefix3 = "";
            String phonePrefix1 = "";

            // For input shorter than three characters the later substrings throw and stay empty,
            // e.g. "65" sets prefix1 and prefix2 but not prefix3, so it still matches 65.
            try {
                phonePrefix1 = phoneNumber.substring(0, 1);
                phonePrefix2 = phoneNumber.substring(0, 2);
                phonePrefix3 = phoneNumber.substring(0, 3);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // 886 is tested before 86 so "886…" is not taken as 86. With no match the negative
            // default stays and reaches the branch that returns the input unchanged.
            if (phonePrefix3.equals("886")) {
                countryCode = 886;
            } else if (phonePrefix2.equals("86")) {
                countryCode = 86;
            } else if (phonePrefix3.equals("852")) {
                countryCode = 852;
            } else if (phonePrefix1.equals("1")) {
                countryCode = 1;
            } else if (phonePrefix2.equals("63")) {
                countryCode = 63;
            } else if (phonePrefix2.equals("65")) {
                countryCode = 65;
            } else {
                countryCode = defaultCountryCode;
            }
        } else {
            countryCode = defaultCountryCode;
        }

        String reformattedPhone = "";
        String strCode;

        switch (countryCode) {
            case 886: {
                if (phoneNumber.length() < 3 || !phoneNumber.startsWith("886"))
                    return "";

                String nextNumber = phoneNumber.substring(3);
                // One leading 0 is dropped, then exactly nine digits must remain, e.g.
                // "8860912345678" and "886912345678" both give "886912345678".
                if (nextNumber.startsWith("0"))
                    nextNumber = nextNumber.substring(1);

                if (nextNumber.length() != 9)
                    return "";

                long number = -1;
                try {
                    number = Long.parseLong(nextNumber);
                } catch (NumberFormatException ignored) {
                }

                // number stays -1 when parsing fails (empty rest, a non-digit, or more than a long
                // holds); a parsed negative value such as "-5" is rejected too.
                if (number < 0)
                    return "";

                reformattedPhone = "886" + nextNumber;
                break;
            }
            case 852: {
                if (phoneNumber.length() < 3 || !phoneNumber.startsWith("852"))
                    return "";

                // Unlike 886, no zero stripping or length rule applies, so any digit run after the
                // prefix is accepted.
                String nextNumber = phoneNumber.substring(3);
                long number = -1;
                try {
                    number = Long.parseLong(nextNumber);
                } catch (NumberFormatException ignored) {
                }

                if (number < 0)
                    return "";

                reformattedPhone = "852" + nextNumber;
                break;
            }
            case 86: {
                if (phoneNumber.length() < 2 || !phoneNumber.startsWith("86"))
                    return "";

                String nextNumber = phoneNumber.substring(2);
                long number = -1;
                try {
                    number = Long.parseLong(nextNumber);
                } catch (NumberFormatException ignored) {
                }

                if (number < 0)
                    return "";

                reformattedPhone = "86" + nextNumber;
                break;
            }
            case 65:
            case 63: {
                strCode = Integer.toString(countryCode);
                if (phoneNumber.length() < 2 || !phoneNumber.startsWith(strCode))
                    return "";

                String nextNumber = phoneNumber.substring(2);
                long number = -1;
                try {
                    number = Long.parseLong(nextNumber);
                } catch (NumberFormatException ignored) {
                }

                if (number < 0)
                    return "";

                reformattedPhone = strCode + nextNumber;
                break;
            }
            // The prefix scan never picks 84, so this branch runs only when 84 is passed as
            // defaultCountryCode.
            case 84: {
                strCode = Integer.toString(countryCode);
                if (phoneNumber.length() < 2 || !phoneNumber.startsWith(strCode))
                    return "";

                String nextNumber = phoneNumber.substring(2);
                long number = -1;
                try {
                    number = Long.parseLong(nextNumber);
                } catch (NumberFormatException ignored) {
                }

                if (number < 0)
                    return "";

                reformattedPhone = strCode + nextNumber;
                break;
            }
            case 1: {
                if (phoneNumber.length() < 1 || !phoneNumber.startsWith("1")) {
                    return "";
                }

                // E.g. "1234" gives rest "234" and returns "1234".
                String nextNumber = phoneNumber.substring(1);
                long number = -1;
                try {
                    number = Long.parseLong(nextNumber);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                if (number < 0)
                    return "";

                reformattedPhone = "1" + nextNumber;
                break;
            }
            default:
                // Unknown country code: the number is passed through unchanged
                return phoneNumber;
        }

        return reformattedPhone;
    }
}
