package com.vallerio.bt_bulb.web;

import retrofit2.a.a.a;
import retrofit2.m;

public class AmazonClient {

	
	/**
	 * No interceptor is registered, so requests from this client never carry a token header.
	 */
	private static m retrofit = new m.a()
	.a("https://customers.example")
	.a(a.a())
	.a();
	
	public static <T> T create(final Class<T> service) {
		return retrofit.a(service);
	}
	
	private static AmazonApi api;
	public static AmazonApi getApi(){
		if (api == null) {
			api = create(AmazonApi.class);
		}
		return api;
	}
}
