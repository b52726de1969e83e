/*
 * Cancels alarms that were scheduled with broadcast PendingIntents, given a count and an intent
 * action from the AIR side. It rebuilds each PendingIntent with the same action and request code
 * so the AlarmManager can match and cancel it, and always returns null.
 */
package air.com.fenraren.ironforce;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class RemoveNotification implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		// If reading the arguments fails, count stays 0 and the loop below cancels nothing.
		int count = 0;
		String action = "";
		FREObject result = null;
		// Grab the number of notifications to remove and the intent action
		try 
		{
			count = args[0].getAsInt();
			action = args[1].getAsString();
		} 
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		} 
		catch (FRETypeMismatchException e)
		{
			e.printStackTrace();
		} 
		catch (FREInvalidObjectException e) 
		{
			e.printStackTrace();
		} 
		catch (FREWrongThreadException e) 
		{
			e.printStackTrace();
		}
		// Cancel notification ids from 1 up to (but not including) the passed in count 
		try 
		{
			AlarmManager alarmManager = (AlarmManager)context.getActivity().getSystemService(Context.ALARM_SERVICE);
			// For a count of 4 the request codes 1, 2 and 3 are cancelled; a count of 0 or 1
			// cancels nothing.
			for (int i = 1; i < count; i++)
			{
				Intent myIntent = new Intent(action);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getActivity(), i, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				alarmManager.cancel(pendingIntent);
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return result;
	}
}
