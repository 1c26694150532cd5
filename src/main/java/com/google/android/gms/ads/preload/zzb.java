/*
 * Keeps a client built from the context, plus the application context and an ad format. zzg sends
 * the format's value through that client.
 */
package com.google.android.gms.ads.preload;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.internal.client.zzch;
import com.google.android.gms.ads.internal.util.client.zzo;

public abstract class zzb {
    protected final zzch zza;
    private final Context zzc;
    private final AdFormat zzb_2;

    protected zzb(Context context, AdFormat adFormat) {
        this.zza = com.google.android.gms.ads.zzb.zza(context);
        this.zzc = context.getApplicationContext();
        this.zzb_2 = adFormat;
    }

    public final void zzg() {
        try {
            this.zza.zzv(this.zzb_2.getValue());
        } catch (RemoteException e) {
            zzo.zzl("#007 Could not call remote method.", e);
        }
    }
}
