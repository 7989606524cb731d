// Stand-in for R8's RecordTag, the base class that R8 gives records it desugars. No registry
// serves it, so RadarGtfs.VehicleSample extends this empty class instead.
package com.android.tools.r8;

public abstract class RecordTag {}
