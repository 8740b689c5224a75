package dalrera;

final class FrameState
{
    byte state=0;
    int frame;
    byte pressed=0;
    byte active=0;
    int startX;
    int startY;
    int endX;
    int endY;
    long timeStamp;
    long lastTime;
    float speed;
    float scale;

    /**
     * Clears every field except scale, which keeps its previous value.
     */
    final void reset(long timeStamp)
    {
        state=0;
        pressed=active=0;
        startX=startY=endX=endY=0;
        speed=0;
        frame=0;
        this.timeStamp=timeStamp;
        lastTime=0;
    }
}
