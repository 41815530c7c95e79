package com.google.android.gms.c.c;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public final class z extends com.google.android.gms.common.internal.a.a
{
  static final List<com.google.android.gms.common.internal.c> a = Collections.emptyList();
  static final com.google.android.gms.location.m b = new com.google.android.gms.location.m();
  public static final Parcelable.Creator<z> CREATOR = new aa();
  private com.google.android.gms.location.m c_3;
  private List<com.google.android.gms.common.internal.c> d;
  private String e;

  z(com.google.android.gms.location.m paramLocation, List<com.google.android.gms.common.internal.c> paramList, String paramString)
  {
    this.c_3 = paramLocation;
    this.d = paramList;
    this.e = paramString;
  }

  public final boolean equals(Object paramObject)
  {
    if (!(paramObject instanceof z))
      return false;
    z other = (z)paramObject;
    return (com.google.android.gms.common.internal.p.a(this.c_3, other.c_3)) && (com.google.android.gms.common.internal.p.a(this.d, other.d)) && (com.google.android.gms.common.internal.p.a(this.e, other.e));
  }

  public final int hashCode()
  {
    return this.c_3.hashCode();
  }

  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    int i = com.google.android.gms.common.internal.a.c.a(paramParcel);
    com.google.android.gms.common.internal.a.c.a(paramParcel, 1, this.c_3, paramInt, false);
    com.google.android.gms.common.internal.a.c.a(paramParcel, 2, this.d, false);
    com.google.android.gms.common.internal.a.c.a(paramParcel, 3, this.e, false);
    com.google.android.gms.common.internal.a.c.a(paramParcel, i);
  }
}
