/*
 * Fetches weather for one location from a remote XML weather API and turns the reply into weather
 * data objects. Update builds the request from the location name, parses the response into a node
 * tree, checks its root and version, and hands it to parseWeather, which fills the
 * current-conditions object and the forecast list. Callers then read the results through the
 * getters. Both stay null until a successful Update and are reset to null when one fails. Parsing
 * also writes the reported city, and on success the update time, back into the location object.
 */
import com.alsutton.xmlparser.objectmodel.Node;
import com.alsutton.xmlparser.objectmodel.TreeBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class WeatherUpdaterClass
{
    /**
     * Held by reference, so whoever passed it in sees the city and update date that parsing and
     * Update set.
     */
    private LocationClass location;
    /**
     * Forecast entries in document order; null before Update or after a failed one.
     */
    private Vector forecastList;
    /**
     * Current conditions from the last current_conditions element; null when the reply has none or
     * Update failed.
     */
    private WeatherDataClass currentWeatherData;

    public WeatherUpdaterClass(LocationClass loc)
    {
        location=loc;

        forecastList=null;
        currentWeatherData=null;
    }

    /**
     * Walks the single weather element under the root and dispatches on each child's name;
     * children with other names are skipped. Every recognised leaf must carry a data attribute,
     * otherwise the whole parse fails with an invalid-data message.
     */
    private void parseWeather(Node root) throws Exception
    {
        Node node,node2,node3;
        WeatherDataClass lwdc=null;
        // Defaults to metric and changes only when a unit_system element inside
        // forecast_information is read, so it affects only data objects created after that
        // element; a current_conditions element placed earlier is built as metric.
        boolean metric=true;
        String value=null;

        // Reset at the start so results from an earlier parse never mix with this one.
        forecastList=new Vector();
        currentWeatherData=null;

        if(root.children.size()!=1)
        {
            throw new Exception("Invalid XML data");
        }

//Process weather information
        node=(Node)root.children.elementAt(0);
        if(!node.getName().equals("weather"))
        {
            throw new Exception("Invalid XML data");
        }

//Process <weather>
        for(int i=0;i<node.children.size();i++)
        {
//Process children of <weather>
            node2=(Node)node.children.elementAt(i);
            if(node2.getName().equals("problem_cause"))
            {
                // The service reports its own errors here: a non-empty data value becomes the
                // exception message, and an empty one becomes a generic fetch error.
                if(node2.attributes.get("data")!=null)
                {
                    value=(String)node2.attributes.get("data");
                    if(value.equals(""))
                    {
                        throw new Exception("Error fetching weather data");
                    }
                    else
                    {
                      throw new Exception(value);
                    }
                }
                else
                {
                    throw new Exception("Invalid XML data");
                }
            }
            else if(node2.getName().equals("forecast_information"))
            {
                for(int j=0;j<node2.children.size();j++)
                {
//Process children of <forecast_information>
                    node3=(Node)node2.children.elementAt(j);
                    if(node3.getName().equals("city"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            location.SetCity((String)node3.attributes.get("data"));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("unit_system"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            value=(String)node3.attributes.get("data");
                            // Any value other than exactly SI selects imperial units; for example
                            // data="US" makes temp_f the temperature kept below.
                            if(value.equals("SI"))
                            {
                                metric=true;
                            }
                            else
                            {
                                metric=false;
                            }
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                }
            }
            else if(node2.getName().equals("current_conditions"))
            {
                // Created with the unit flag as it stands at this point; its day label is fixed to
                // Now rather than read from the reply.
                lwdc=new WeatherDataClass(location.GetId(),metric);
                lwdc.SetDayOfWeek("Now");

                for(int j=0;j<node2.children.size();j++)
                {
//Process children of <current_conditions>
                    node3=(Node)node2.children.elementAt(j);
                    if(node3.getName().equals("condition"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetCondition((String)node3.attributes.get("data"));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("temp_f"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            // Both temperature elements are read, but only the one matching the
                            // unit system is stored, as the high temperature. With metric false,
                            // temp_f data 72 and temp_c data 22 give a high of 72.
                            // Integer.parseInt throws on a non-integer value, which fails the
                            // whole Update.
                            if(!metric)
                            {
                                lwdc.SetHighTemp(Integer.parseInt((String)node3.attributes.get("data")));
                            }
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("temp_c"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            if(metric)
                            {
                                lwdc.SetHighTemp(Integer.parseInt((String)node3.attributes.get("data")));
                            }
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("humidity"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetHumidity((String)node3.attributes.get("data"));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("icon"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            // The data value is a path appended to a fixed host, and the icon is
                            // fetched through the image cache.
                            lwdc.SetIcon(WeatherImageCacheClass.Get("http://www.google.com"+node3.attributes.get("data")));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("wind_condition"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetWind((String)node3.attributes.get("data"));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                }

                // Assigned only once all its children parse; a second current_conditions element
                // would replace this one.
                currentWeatherData=lwdc;
            }
            else if(node2.getName().equals("forecast_conditions"))
            {
                // Each forecast_conditions element becomes its own entry; fields absent from the
                // reply are simply not set here.
                lwdc=new WeatherDataClass(location.GetId(),metric);

                for(int j=0;j<node2.children.size();j++)
                {
//Process children of <forecast_conditions>
                    node3=(Node)node2.children.elementAt(j);
                    if(node3.getName().equals("day_of_week"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetDayOfWeek((String)node3.attributes.get("data"));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("condition"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetCondition((String)node3.attributes.get("data"));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("low"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetLowTemp(Integer.parseInt((String)node3.attributes.get("data")));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("high"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetHighTemp(Integer.parseInt((String)node3.attributes.get("data")));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                    else if(node3.getName().equals("icon"))
                    {
                        if(node3.attributes.get("data")!=null)
                        {
                            lwdc.SetIcon(WeatherImageCacheClass.Get("http://www.google.com"+node3.attributes.get("data")));
                        }
                        else
                        {
                            throw new Exception("Invalid XML data");
                        }
                    }
                }

                // Appended in document order, which the refresh thread keeps when saving.
                forecastList.addElement(lwdc);
            }
        }
    }

    /**
     * Performs a blocking HTTP GET and parse. On any Exception it clears both results, closes the
     * streams, and rethrows the original exception even though none is declared.
     */
    public void Update()
    {
        StringBuffer url;
        HttpConnection hc;
        InputStream input;
        InputStreamReader reader;
        Exception ie=null;
        TreeBuilder builder;
        Node root;

        url=null;
        hc=null;
        input=null;
        reader=null;

        try
        {
            url=new StringBuffer();
            url.append("http://www.google.com/ig/api?");
            url.append("hl=").append(UtilClass.URLEncode("en")).append("&");
            // The location name is URL-encoded so spaces and symbols survive in the query; the
            // language is fixed to en.
            url.append("weather=").append(UtilClass.URLEncode(location.GetName()));

            hc=(HttpConnection)Connector.open(url.toString());
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("User-Agent","GWeather");
            input=hc.openDataInputStream();
            reader=new InputStreamReader(input);
            builder=new TreeBuilder();
            root=builder.createTree(reader);
            // The root must be xml_api_reply with a version attribute of exactly 1; anything else
            // is rejected before parsing.
            if(!root.getName().equals("xml_api_reply"))
            {
                throw new Exception("Invalid XML data");
            }

            if(root.attributes.get("version")==null||!root.attributes.get("version").equals("1"))
            {
                throw new Exception("Invalid XML API version");
            }

            parseWeather(root);
            // Reached only when parsing succeeds, so a failed refresh leaves the previous update
            // date in place.
            location.SetUpdateDate(new Date());
        }
        catch(Exception e)
        {
            ie=e;

            // parseWeather may already have stored partial results before failing, so both are
            // cleared to keep the getters all-or-nothing.
            forecastList=null;
            currentWeatherData=null;
        }
        finally
        {
            // Closed innermost first (reader, stream, then connection), each guarded so one
            // failing close does not stop the others or hide the original exception.
            if(reader!=null)
            {
                try
                {
                    reader.close();
                }
                catch(Exception e)
                {
                }
            }

            if(input!=null)
            {
                try
                {
                    input.close();
                }
                catch(Exception e)
                {
                }
            }

            if(hc!=null)
            {
                try
                {
                    hc.close();
                }
                catch(Exception e)
                {
                }
            }
        }

        if(ie!=null)
        {
            // sneakyThrow never returns; the throw keyword here only satisfies the compiler.
            throw sneakyThrow(ie);
        }
    }

    /**
     * Returns the forecast list itself, not a copy, so changes made by the caller affect this
     * object.
     */
    public Vector GetWeatherData()
    {
        return forecastList;
    }

    public LocationClass GetLocation()
    {
        return location;
    }

    public WeatherDataClass GetCurrentWeatherData()
    {
        return currentWeatherData;
    }

    //Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at runtime, so the exception passes out unchanged.
        // At this call site T is inferred as a runtime exception type, so Update needs no throws
        // clause.
        throw (T)thrown;
    }
}
