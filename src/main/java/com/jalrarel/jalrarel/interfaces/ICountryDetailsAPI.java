/*
 * Retrofit API for GET /json returning CountryDetails, declared both as a blocking call and as an
 * asynchronous call with a Callback.
 */
package com.jalrarel.jalrarel.interfaces;

import com.jalrarel.jalrarel.model.CountryDetails;

import retrofit.Callback;
import retrofit.http.GET;

public interface ICountryDetailsAPI {
	@GET("/json")
	CountryDetails getCountryDetails();

	@GET("/json")
	void getCountryDetails(Callback<CountryDetails> callback);
}
