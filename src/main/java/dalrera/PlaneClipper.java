/*
 * Stores up to six clip planes taken into the current modelview space and splits segments against
 * them. setPlane transforms a plane once, when it is set. clipSegment finds where the segment
 * between two StateBuffers crosses a plane and blends their attributes at that point.
 * isInsidePlane reports which side of a plane a vertex is on. Every clipSegment call writes into
 * the same clipResult, so a caller must copy it before the next call.
 */
package dalrera;

final class PlaneClipper extends ContextOwner
{
    private float[][] planes=new float[6][4];
    boolean[] planeValid=new boolean[6];
    private float[] delta=new float[4];
    /**
     * Shared output of clipSegment, overwritten on each call.
     */
    private StateBuffer clipResult=new StateBuffer();
    VertexList[] clipStates=
    {
        new VertexList(9),
        new VertexList(10),
        new VertexList(11),
        new VertexList(12),
        new VertexList(13),
        new VertexList(14),
    };
    boolean enabled=false;

    PlaneClipper(RenderContext context)
    {
        super(context);
    }

    final void setPlane(int plane,float[] normal)
    {
        // The normal is multiplied by the modelview at call time, so later modelview changes leave
        // the stored plane unchanged.
        planes[plane]=MatrixUtil.multiplyVector(context.stacks.modelview,normal);
    }

    /**
     * Gives src+dist*(dest-src); the cast truncates toward zero.
     */
    private static void lerpLongs(long[] dest,long[] src,float dist,long[] out)
    {
        out[0]=(long)(src[0]+dist*(dest[0]-src[0]));
        out[1]=(long)(src[1]+dist*(dest[1]-src[1]));
    }

    private static void lerpInts(int[] dest,int[] src,float dist,int[] out)
    {
        out[0]=(int)(src[0]+dist*(dest[0]-src[0]));
        out[1]=(int)(src[1]+dist*(dest[1]-src[1]));
        out[2]=(int)(src[2]+dist*(dest[2]-src[2]));
    }

    private static void lerpFloats(float[] dest,float[] src,float dist,float[] out)
    {
        out[0]=src[0]+dist*(dest[0]-src[0]);
        out[1]=src[1]+dist*(dest[1]-src[1]);
        out[2]=src[2]+dist*(dest[2]-src[2]);
    }

    private static float dot4(float[] l,float[] r)
    {
        return l[0]*r[0]+
               l[1]*r[1]+
               l[2]*r[2]+
               l[3]*r[3];
    }

    final StateBuffer clipSegment(StateBuffer src,StateBuffer dest,int index)
    {
        float[] plane=planes[index];

        delta[0]=src.tmpColor[0]-dest.tmpColor[0];
        delta[1]=src.tmpColor[1]-dest.tmpColor[1];
        delta[2]=src.tmpColor[2]-dest.tmpColor[2];
        delta[3]=src.tmpColor[3]-dest.tmpColor[3];

        float clip;
        // A zero dot means the segment runs parallel to the plane, so clip 0 keeps the dest point.
        float iDot=dot4(delta,plane);
        if(iDot==0)
        {
            clip=0;
        }
        else
        {
            // Solves dot(dest+t*delta,plane)=0; e.g. dest dot -2 and src dot 2 give iDot 4 and t
            // 0.5. Only values above 1 are clamped.
            clip=-dot4(dest.tmpColor,plane)/iDot;
            if(clip>1)
            {
                clip=1;
            }
        }
        clipResult.tmpColor[0]=dest.tmpColor[0]+clip*delta[0];
        clipResult.tmpColor[1]=dest.tmpColor[1]+clip*delta[1];
        clipResult.tmpColor[2]=dest.tmpColor[2]+clip*delta[2];
        clipResult.tmpColor[3]=dest.tmpColor[3]+clip*delta[3];
        // Skipped attributes keep whatever the previous call left in clipResult.
        if(context.state.shadeSmooth)
        {
            if(context.state.smoothHint)
            {
                // Arguments are passed src first, so the blend runs from dest toward src, matching
                // tmpColor.
                lerpFloats(src.eyePosition,dest.eyePosition,clip,clipResult.eyePosition);
                lerpFloats(src.normal,dest.normal,clip,clipResult.normal);
            }
            lerpInts(src.tmpTarget,dest.tmpTarget,clip,clipResult.tmpTarget);
            lerpInts(src.tmpIndex,dest.tmpIndex,clip,clipResult.tmpIndex);
            if(context.lighting.twoSided)
            {
                lerpInts(src.tmpMode,dest.tmpMode,clip,clipResult.tmpMode);
                lerpInts(src.tmpCount,dest.tmpCount,clip,clipResult.tmpCount);
            }
        }
        if(context.state.textureHeadEnabled)
        {
            lerpLongs(src.tmpLongA,dest.tmpLongA,clip,clipResult.tmpLongA);
        }
        if(context.state.textureTailEnabled)
        {
            lerpLongs(src.tmpLongB,dest.tmpLongB,clip,clipResult.tmpLongB);
        }
        return clipResult;
    }

    final boolean isInsidePlane(float[] vertex,int index)
    {
        // A vertex exactly on the plane counts as inside.
        if(dot4(planes[index],vertex)<0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
