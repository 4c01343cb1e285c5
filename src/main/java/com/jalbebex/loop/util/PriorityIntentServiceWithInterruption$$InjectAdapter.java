/*
 * Fills the injectable fields of PriorityIntentServiceWithInterruption for Dagger. attach asks the
 * Linker for the alarm manager, the local broadcast manager and the members binding of
 * InjectingService. getDependencies reports those three bindings. injectMembers then assigns the
 * two managers and hands the same object to the supertype binding, so inherited members get filled
 * as well.
 */
package com.jalbebex.loop.util;

import android.app.AlarmManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of PriorityIntentServiceWithInterruption.
 */
public final class PriorityIntentServiceWithInterruption$$InjectAdapter extends Binding<PriorityIntentServiceWithInterruption> {
  private Binding<AlarmManager> mAlarmManager;
  private Binding<LocalBroadcastManager> mBroadcastManager;
  private Binding<InjectingService> supertype;

  public PriorityIntentServiceWithInterruption$$InjectAdapter() {
    // A null provide key with a "members/" key makes this a binding that can only inject members
    // into an existing instance, never construct one; false marks it as not a singleton.
    super(null, "members/com.jalbebex.loop.util.PriorityIntentServiceWithInterruption", false, PriorityIntentServiceWithInterruption.class);
  }

  @Override
  public void attach(Linker linker) {
    mAlarmManager = (Binding<AlarmManager>) linker.requestBinding("android.app.AlarmManager", PriorityIntentServiceWithInterruption.class, getClass().getClassLoader());
    mBroadcastManager = (Binding<LocalBroadcastManager>) linker.requestBinding("androidx.localbroadcastmanager.content.LocalBroadcastManager", PriorityIntentServiceWithInterruption.class, getClass().getClassLoader());
    // Unlike the two field bindings, the supertype is requested by its members key with two extra
    // flags, because the parent class is filled through its own members binding rather than
    // provided as a value.
    supertype = (Binding<InjectingService>) linker.requestBinding("members/com.fizzbuzz.android.dagger.InjectingService", PriorityIntentServiceWithInterruption.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> factoryBindings) {
    factoryBindings.add(mAlarmManager);
    factoryBindings.add(mBroadcastManager);
    factoryBindings.add(supertype);
  }

  @Override
  public void injectMembers(PriorityIntentServiceWithInterruption object) {
    // attach must have run first, since all three bindings are null until the Linker supplies
    // them.
    object.mAlarmManager = mAlarmManager.get();
    object.mBroadcastManager = mBroadcastManager.get();
    supertype.injectMembers(object);
  }
}
