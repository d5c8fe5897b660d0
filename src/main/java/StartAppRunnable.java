///////////////////////////////////////////////////////////////////////////
//RUNNABLE TO START THE APPLICATION
///////////////////////////////////////////////////////////////////////////
final class StartAppRunnable implements Runnable
{
    //INITIALIZATION
    private final GWeather owner;

    StartAppRunnable(GWeather owner)
    {
        this.owner=owner;
    }

    //RUNNING
    public final void run()
    {
        // Calls back into the app on whichever thread runs this Runnable; that thread is chosen by
        // whoever starts it.
        owner.doStartApp();
    }
}
