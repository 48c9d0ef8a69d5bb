/*
 * Injects AdsFragment's AdsManager field and then the SafeFragment superclass's members through
 * Dagger 1 bindings. attach resolves both bindings from the Linker before injectMembers may run,
 * and getDependencies lists both as members-injection dependencies.
 */
package de.evrizo.im.newvisual.ads;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.evrizo.im.ads.AdsManager;
import de.evrizo.im.newvisual.components.SafeFragment;

import java.util.Set;

/**
 * A binding for {@link AdsFragment}.
 */
public final class AdsFragment$$InjectAdapter extends Binding<AdsFragment>
    implements MembersInjector<AdsFragment> {
  private Binding<AdsManager> adsManager;
  private Binding<SafeFragment> supertype;

  public AdsFragment$$InjectAdapter() {
    // Members-only, non-singleton binding: it fills an AdsFragment that already exists.
    super(null, "members/de.evrizo.im.newvisual.ads.AdsFragment", false, AdsFragment.class);
  }

  @Override public void attach(Linker linker) {
    adsManager = (Binding<AdsManager>) linker.requestBinding("de.evrizo.im.ads.AdsManager", AdsFragment.class, getClass().getClassLoader());
    supertype = (Binding<SafeFragment>) linker.requestBinding("members/de.evrizo.im.newvisual.components.SafeFragment", AdsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(adsManager);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(AdsFragment object) {
    // The fragment's own field is set first, then the superclass binding runs on the same object.
    object.adsManager = adsManager.get();
    supertype.injectMembers(object);
  }

}
