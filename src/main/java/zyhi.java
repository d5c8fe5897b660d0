///////////////////////////////////////////////////////////////////////////
//RUNNABLE TO START THE APPLICATION
///////////////////////////////////////////////////////////////////////////
final class zyhi implements Runnable
{
    //INITIALIZATION
    private final GWeather owner;

    zyhi(GWeather owner)
    {
        this.owner=owner;
    }

    //RUNNING
    public final void run()
    {
        owner.startApp0123456789();
    }
}
