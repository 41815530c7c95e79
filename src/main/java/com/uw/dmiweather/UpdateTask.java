/*
 * Runs one WeatherSyncer.runSync call on a background thread, with the context given at
 * construction and the first bundle passed to execute.
 */
package com.uw.dmiweather;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public class UpdateTask extends AsyncTask<Bundle,Void,Boolean>
{
	private Context context;

	UpdateTask(Context context) 
	{
	    this.context = context;
	}

	protected Boolean runUpdate(Bundle... args) 
	{
	    WeatherSyncer weatherSyncer = new WeatherSyncer();
	    return weatherSyncer.runSync(context, args[0]);
	}

	@Override
	protected Boolean doInBackground(Bundle... args)
	{
	    return runUpdate(args);
	}
}
