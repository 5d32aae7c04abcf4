/*
 * Builds a Retrofit instance with default Gson and Retrofit's default HTTP client, and caches one
 * AmazonApi proxy. With no call adapter added, service methods here must return Call.
 */
package com.vallerio.bt_bulb.web;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

public class AmazonClient {

	
	private static Retrofit retrofit = new Retrofit.Builder()
	.baseUrl(ServerSetting.baseUrl("https://customers.example"))
	.addConverterFactory(GsonConverterFactory.create())
	.build();
	
	public static <T> T create(final Class<T> service) {
		return retrofit.create(service);
	}
	
	private static AmazonApi api;
	public static AmazonApi getApi(){
		if (api == null) {
			api = create(AmazonApi.class);
		}
		return api;
	}
}
