package com.jalrarel.jalrarel.model;

/**
 * The answer of ip-api.com's GET /json, filled in by Gson through Retrofit; only the country the
 * app reads is kept (Gson skips the other keys).
 */
public class CountryDetails {

    private String countryCode;

    /**
     * @return the two-letter ISO 3166-1 country code, such as "DE"
     */
    public String getCountryCode() {
        return countryCode;
    }
}
