package com.vallerio.bt_bulb;

import com.vallerio.bt_bulb.utils.RxBus;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Injects the classes with @Inject fields.
 */
@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    RxBus rxBus();
}
