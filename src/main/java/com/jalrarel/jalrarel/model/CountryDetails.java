package com.jalrarel.jalrarel.model;

/**
 * The answer of ip-api.com's GET /json (the caller's public address and where it is), filled in
 * by Gson through Retrofit. Fields are named after the JSON keys.
 */
public class CountryDetails {

    private String status;
    private String country;
    private String countryCode;
    private String region;
    private String regionName;
    private String city;
    private String zip;
    private double lat;
    private double lon;
    private String timezone;
    private String isp;
    private String org;
    private String as;
    private String query;

    /**
     * @return the two-letter ISO 3166-1 country code, such as "DE"
     */
    public String getCountryCode() {
        return countryCode;
    }
}
