/*
 * Injects AdsBaseFragmentActivity's fields through Dagger 1 bindings. attach must run first to
 * resolve the AdsConfigManager, AdsManager and superclass bindings through the Linker.
 * getDependencies reports all three as members-injection dependencies. injectMembers then sets the
 * two fields and hands the object to the BaseFragmentActivity binding.
 */
package de.evrizo.im.newvisual.ads;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.evrizo.im.ads.AdsConfigManager;
import de.evrizo.im.ads.AdsManager;
import de.evrizo.im.newvisual.BaseFragmentActivity;

import java.util.Set;

/**
 * A binding for {@link AdsBaseFragmentActivity}.
 */
public final class AdsBaseFragmentActivity$$InjectAdapter extends Binding<AdsBaseFragmentActivity>
    implements MembersInjector<AdsBaseFragmentActivity> {
  private Binding<AdsConfigManager> configManager;
  private Binding<AdsManager> adsManager;
  private Binding<BaseFragmentActivity> supertype;

  public AdsBaseFragmentActivity$$InjectAdapter() {
    // There is no provide key, only a members key, and singleton is off, so this binding fills an
    // existing instance rather than creating one.
    super(null, "members/de.evrizo.im.newvisual.ads.AdsBaseFragmentActivity", false, AdsBaseFragmentActivity.class);
  }

  @Override public void attach(Linker linker) {
    configManager = (Binding<AdsConfigManager>) linker.requestBinding("de.evrizo.im.ads.AdsConfigManager", AdsBaseFragmentActivity.class, getClass().getClassLoader());
    adsManager = (Binding<AdsManager>) linker.requestBinding("de.evrizo.im.ads.AdsManager", AdsBaseFragmentActivity.class, getClass().getClassLoader());
    // The superclass's members binding is requested so that injectMembers can chain to
    // BaseFragmentActivity's own injections.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/de.evrizo.im.newvisual.BaseFragmentActivity", AdsBaseFragmentActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(configManager);
    injectMembersBindings.add(adsManager);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(AdsBaseFragmentActivity object) {
    // Both fields are assigned from the resolved bindings before the superclass binding runs on
    // the same object.
    object.configManager = configManager.get();
    object.adsManager = adsManager.get();
    supertype.injectMembers(object);
  }

}
