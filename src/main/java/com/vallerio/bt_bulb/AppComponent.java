package com.vallerio.bt_bulb;

import com.vallerio.bt_bulb.ui.activities.vallerio.BaseActivity;
import com.vallerio.bt_bulb.ui.fragments.RemoteLoginFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.VallerioBulbsFragment;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Injects the classes with @Inject fields.
 */
@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    void inject(BaseActivity activity);

    void inject(RemoteLoginFragment fragment);

    void inject(VallerioBulbsFragment fragment);
}
