/*
 * Refreshes weather for each stored location, in name order, on a background thread. Each location
 * gets its own updater. When a fetch yields current conditions, those and any forecast entries go
 * to the owner to save. The owner is told the refresh ended once the loop stops.
 */
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////
//THREAD TO REFRESH DATA
///////////////////////////////////////////////////////////////////////////
final class WeatherRefreshThread extends Thread
{
    //INITIALIZATION
    private final GWeather owner;

    WeatherRefreshThread(GWeather owner)
    {
        this.owner=owner;
    }

    //RUNNING
    public final void run()
    {
        int i;
        Vector list;
        LocationClass lc;
        WeatherUpdaterClass lwuc;
        Vector weatherList;
        Vector fcl;

        list=LocationStorageClass.GetListOfCopiesSortedByName();
        // Cancellation is checked only between locations, so an update already in progress runs to
        // completion.
        for(i=0;i<list.size()&&!GWeather.isCancelled(owner);i++)
        {
            lc=(LocationClass)list.elementAt(i);
            lwuc=new WeatherUpdaterClass(lc);
            try
            {
                lwuc.Update();
                if(lwuc.GetCurrentWeatherData()!=null)
                {
                    // Current conditions go first, then forecast entries in their parsed order.
                    weatherList=new Vector();

                    //Return data we have for current weather
                    weatherList.addElement(lwuc.GetCurrentWeatherData());

                    //Return data we have for forecast weather
                    fcl=lwuc.GetWeatherData();
                    if(fcl!=null)
                    {
                        for(int j=0;j<fcl.size();j++)
                        {
                            weatherList.addElement(fcl.elementAt(j));
                        }
                    }

                    GWeather.saveUpdate(owner,lwuc.GetLocation(),weatherList);
                }
            }
            catch(Throwable ie)
            {

            }
        }

        GWeather.endUpdate(owner);
    }
}
