package com.vallerio.bt_bulb;

import com.vallerio.bt_bulb.utils.RxBus;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the one app-wide event bus.
 */
@Module
public class AppModule {
    @Provides
    @Singleton
    RxBus provideRxBus() {
        return new RxBus();
    }
}
