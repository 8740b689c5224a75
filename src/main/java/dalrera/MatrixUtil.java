package dalrera;

/**
 * Matrices are 16-element float arrays in column-major order. Element 4*column+row holds each
 * entry, so the translation sits in elements 12, 13 and 14.
 */
final class MatrixUtil
{
    /**
     * A 4x4 [1,0,0,0; 0,1,0,0; 0,0,1,0; 0,0,0,1] matrix.
     */
    static final float[] IDENTITY=
    {
        1, 0, 0, 0,
        0, 1, 0, 0,
        0, 0, 1, 0,
        0, 0, 0, 1,
    };
    
    /**
     * Returns true if the current matrix is the identity matrix.
     * @param matrix a 4x4 matrix
     * @return true if the matrix is identity,false otherwise
     */
    static final boolean isIdentity(float[] matrix)
    {
        // The loop runs over matrix.length, so an array longer than 16 elements throws and a
        // shorter one is compared only on its prefix. The comparison is exact, so a matrix that
        // differs only by rounding is not identity.
        for(int c=0;c<matrix.length;c++)
        {
            if(matrix[c]!=IDENTITY[c])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a rotation into the upper 3x3 part of the matrix and sets element 15 to one, where the
     * specified angle is in degrees and the axis vector is normalized if it isn't already.
     * The remaining elements are left unchanged.
     * @param matrix a 16 element(4x4) matrix
     * @param angle the rotation angle in degrees
     * @param x the x component of the rotation axis
     * @param y the y component of the rotation axis
     * @param z the z component of the rotation axis
     * @return the current matrix, or null if the axis has zero length
     */
    static final float[] setRotation(float[] matrix,float angle,float x,float y,float z)
    {
        final float r=FastMath.toRadians(angle);
        final float sin=FastMath.sin(r);
        final float cos=FastMath.cos(r);
        final float d=(float)Math.sqrt(x*x+y*y+z*z);
        // A zero-length axis returns null before anything is written, so the matrix keeps its old
        // contents.
        if(d==0)
        {
            return null;
        }
        // Example: the axis (0,0,2) has length 2 and is scaled to (0,0,1). A unit axis skips the
        // division.
        if(d!=1)
        {
            final float l=1/d;
            x*=l;
            y*=l;
            z*=l;
        }
        final float xx=x*x;
        final float yy=y*y;
        final float zz=z*z;
        final float xy=x*y;
        final float yz=y*z;
        final float zx=z*x;
        final float xs=x*sin;
        final float ys=y*sin;
        final float zs=z*sin;
        final float o=1-cos;
        // Example: 90 degrees about (0,0,1) gives cos 0 and sin 1. Elements 0, 1, 4 and 5 become
        // 0, 1, -1 and 0, so the x axis maps to (0,1,0).
        matrix[ 0]=(o*xx)+cos;
        matrix[ 1]=(o*xy)+zs;
        matrix[ 2]=(o*zx)-ys;
        matrix[ 4]=(o*xy)-zs;
        matrix[ 5]=(o*yy)+cos;
        matrix[ 6]=(o*yz)+xs;
        matrix[ 8]=(o*zx)+ys;
        matrix[ 9]=(o*yz)-xs;
        matrix[10]=(o*zz)+cos;
        matrix[15]=1;
        return matrix;
    }

    /**
     * Writes the scale factors onto the diagonal of the matrix and sets element 15 to one.
     * The remaining elements are left unchanged.
     * @param matrix a 16 element(4x4) matrix
     * @param scaleX the x scale factor
     * @param scaleY the y scale factor
     * @param scaleZ the z scale factor
     * @return the current matrix
     */
    static final float[] setScale(float[] matrix,float scaleX,float scaleY,float scaleZ)
    {
        matrix[ 0]=scaleX;
        matrix[ 5]=scaleY;
        matrix[10]=scaleZ;
        matrix[15]=1;
        return matrix;
    }

    /**
     * Sets the diagonal of the matrix to one and writes the translation components.
     * The remaining elements are left unchanged.
     * @param matrix a 16 element(4x4) matrix
     * @param tx the translation along the x-axis
     * @param ty the translation along the y-axis
     * @param tz the translation along the z-axis
     * @return the current matrix
     */
    static final float[] setTranslation(float[] matrix,float tx,float ty,float tz)
    {
        matrix[ 0]=1;
        matrix[ 5]=1;
        matrix[10]=1;
        matrix[12]=tx;
        matrix[13]=ty;
        matrix[14]=tz;
        matrix[15]=1;
        return matrix;
    }

    /**
     * Multiplies the left hand matrix with the right hand matrix.
     * @param matrix1 a 16 element(4x4) matrix
     * @param matrix2 a 16 element(4x4) matrix
     */
    static final void multiply(float[] matrix1,float[] matrix2)
    {
        // Results go into a temporary because every entry reads all of matrix1, and writing in
        // place would corrupt later entries. This also lets matrix1 and matrix2 be the same array.
        final float[] r=new float[16];
        // This computes matrix1 times matrix2 in column-major terms and stores the product back in
        // matrix1. matrix2 is not modified.
        r[ 0]=(matrix2[ 0]*matrix1[ 0])+(matrix2[ 1]*matrix1[ 4])+(matrix2[ 2]*matrix1[ 8])+(matrix2[ 3]*matrix1[12]);
        r[ 1]=(matrix2[ 0]*matrix1[ 1])+(matrix2[ 1]*matrix1[ 5])+(matrix2[ 2]*matrix1[ 9])+(matrix2[ 3]*matrix1[13]);
        r[ 2]=(matrix2[ 0]*matrix1[ 2])+(matrix2[ 1]*matrix1[ 6])+(matrix2[ 2]*matrix1[10])+(matrix2[ 3]*matrix1[14]);
        r[ 3]=(matrix2[ 0]*matrix1[ 3])+(matrix2[ 1]*matrix1[ 7])+(matrix2[ 2]*matrix1[11])+(matrix2[ 3]*matrix1[15]);
        r[ 4]=(matrix2[ 4]*matrix1[ 0])+(matrix2[ 5]*matrix1[ 4])+(matrix2[ 6]*matrix1[ 8])+(matrix2[ 7]*matrix1[12]);
        r[ 5]=(matrix2[ 4]*matrix1[ 1])+(matrix2[ 5]*matrix1[ 5])+(matrix2[ 6]*matrix1[ 9])+(matrix2[ 7]*matrix1[13]);
        r[ 6]=(matrix2[ 4]*matrix1[ 2])+(matrix2[ 5]*matrix1[ 6])+(matrix2[ 6]*matrix1[10])+(matrix2[ 7]*matrix1[14]);
        r[ 7]=(matrix2[ 4]*matrix1[ 3])+(matrix2[ 5]*matrix1[ 7])+(matrix2[ 6]*matrix1[11])+(matrix2[ 7]*matrix1[15]);
        r[ 8]=(matrix2[ 8]*matrix1[ 0])+(matrix2[ 9]*matrix1[ 4])+(matrix2[10]*matrix1[ 8])+(matrix2[11]*matrix1[12]);
        r[ 9]=(matrix2[ 8]*matrix1[ 1])+(matrix2[ 9]*matrix1[ 5])+(matrix2[10]*matrix1[ 9])+(matrix2[11]*matrix1[13]);
        r[10]=(matrix2[ 8]*matrix1[ 2])+(matrix2[ 9]*matrix1[ 6])+(matrix2[10]*matrix1[10])+(matrix2[11]*matrix1[14]);
        r[11]=(matrix2[ 8]*matrix1[ 3])+(matrix2[ 9]*matrix1[ 7])+(matrix2[10]*matrix1[11])+(matrix2[11]*matrix1[15]);
        r[12]=(matrix2[12]*matrix1[ 0])+(matrix2[13]*matrix1[ 4])+(matrix2[14]*matrix1[ 8])+(matrix2[15]*matrix1[12]);
        r[13]=(matrix2[12]*matrix1[ 1])+(matrix2[13]*matrix1[ 5])+(matrix2[14]*matrix1[ 9])+(matrix2[15]*matrix1[13]);
        r[14]=(matrix2[12]*matrix1[ 2])+(matrix2[13]*matrix1[ 6])+(matrix2[14]*matrix1[10])+(matrix2[15]*matrix1[14]);
        r[15]=(matrix2[12]*matrix1[ 3])+(matrix2[13]*matrix1[ 7])+(matrix2[14]*matrix1[11])+(matrix2[15]*matrix1[15]);
        System.arraycopy(r,0,matrix1,0,16);
    }
    
    /**
     * Transforms 4D vector by a matrix.
     * @param matrix 16 element 4x4 transformation matrix 
     * @param src vector to transform
     * @param dest transformed vector
     */
    static final void transformVector(float[] matrix,float[] src,float[] dest)
    {
        // The components are read up front so src and dest may be the same array.
        final float x=src[0];
        final float y=src[1];
        final float z=src[2];
        final float w=src[3];
        dest[0]=(x*matrix[0])+(y*matrix[4])+(z*matrix[ 8])+(w*matrix[12]);
        dest[1]=(x*matrix[1])+(y*matrix[5])+(z*matrix[ 9])+(w*matrix[13]);
        dest[2]=(x*matrix[2])+(y*matrix[6])+(z*matrix[10])+(w*matrix[14]);
        dest[3]=(x*matrix[3])+(y*matrix[7])+(z*matrix[11])+(w*matrix[15]);
    }
    
    /**
     * Transforms a 4D vector by a matrix, computing only the x and y components.
     * @param matrix 16 element 4x4 transformation matrix
     * @param src vector to transform
     * @param dest transformed vector
     * @return transformed vector
     */
    static final float[] transformXY(float[] matrix,float[] src,float[] dest)
    {
        // Only dest[0] and dest[1] are written, and dest[2] and dest[3] keep whatever they held.
        dest[0]=src[ 0]*matrix[ 0]+src[ 1]*matrix[ 4]+src[ 2]*matrix[ 8]+src[ 3]*matrix[12];
        dest[1]=src[ 0]*matrix[ 1]+src[ 1]*matrix[ 5]+src[ 2]*matrix[ 9]+src[ 3]*matrix[13];
        return dest;
    }

    /**
     * Transforms 3D vector by a matrix. <p/>
     * This method can be used to transform a rotation axis vector by a rotation matrix.
     * @param matrix 16 element 4x4 transformation matrix 
     * @param src vector to transform
     * @param dest transformed vector
     */
    static final void transformVec3(float[] matrix,float[] src,float[] dest)
    {
        final float x=src[0];
        final float y=src[1];
        final float z=src[2];
        // Elements 12 to 15 are ignored, so translation has no effect and only the upper 3x3 part
        // applies.
        dest[0]=(x*matrix[0])+(y*matrix[4])+z*matrix[8];
        dest[1]=(x*matrix[1])+(y*matrix[5])+z*matrix[9];
        dest[2]=(x*matrix[2])+(y*matrix[6])+z*matrix[10];
    }

    /**
     * Source matrix is copied to destination.
     * @param dest destination matrix
     * @param src source matrix
     */
    static final void copy(float[] dest,float[] src)
    {
        System.arraycopy(src,0,dest,0,16);
    }

    /**
     * Transposes the matrix.
     * @param matrix 16 element(4x4) matrix
     */
    static final void transpose(float[] matrix)
    {
        int i,j;
        float temp;
        for(i=0;i<4;i++)
        {
            // j starts at i so each off-diagonal pair is swapped exactly once. Starting at 0 would
            // swap every pair back.
            for(j=i;j<4;j++)
            {
                temp=matrix[(i<<2)|j];
                matrix[(i<<2)|j]=matrix[(j<<2)|i];
                matrix[(j<<2)|i]=temp;
            }
        }
    }

    /**
     * Inverts the matrix by Gauss-Jordan elimination without pivoting.
     * The input matrix is overwritten during the elimination.
     */
    static final float[] invert(float[] matrix)
    {
        int i,j,k;
        float temp;
        float[] work=new float[16];
        float[] invert=new float[16];
        for(i=0;i<4;i++)
        {
            invert[(i<<2)|i]=1;
        }
        // There is no pivoting, so each diagonal element must be nonzero when its row is reached.
        // A zero makes temp infinite and fills the result with infinities or NaN. For an
        // invertible input, matrix ends close to the identity.
        for(i=0;i<4;i++)
        {
            temp=1/matrix[(i<<2)|i];
            if(temp!=1)
            {
                for(j=0;j<4;j++)
                {
                    invert [(i<<2)|j]*=temp;
                    matrix[(i<<2)|j]*=temp;
                }
            }
            for(j=0;j<4;j++)
            {
                // Rows whose entry in column i is already zero need no elimination step.
                if(j!=i&&matrix[(j<<2)+i]!=0)
                {
                    temp=matrix[(j<<2)+i];
                    for(k=0;k<4;k++)
                    {
                        matrix[(j<<2)+k]-=temp*matrix[(i<<2)+k];
                        work  [(j<<2)+k]=temp*invert[(i<<2)+k];
                    }
                    for(k=0;k<4;k++)
                    {
                        invert[(j<<2)+k]-=work[(j<<2)+k];
                    }
                }
            }
        }
        return invert;
    }

    /**
     * Returns the product of the two matrices as a new matrix, skipping zero terms.
     */
    static final float[] concat(float[] matrix1,float[] matrix2)
    {
        int i,j;
        float[] result=new float[16];
        for(i=0;i<4;i++)
        {
            for(j=0;j<4;j++)
            {
                int k;
                for(k=0;k<4;k++)
                {
                    // The indexing reads the arrays row-major, so with the column-major layout
                    // used by multiply the result equals matrix2 times matrix1. Skipping zero
                    // factors also drops terms such as 0 times infinity that would otherwise
                    // produce NaN.
                    if(matrix1[(i<<2)|k]==0||matrix2[(k<<2)|j]==0)
                    {
                        continue;
                    }
                    // Multiplying by exactly 1 is exact in floating point, so these shortcuts give
                    // the same sums as the general product.
                    if(matrix1[(i<<2)|k]==1)
                    {
                        result[(i<<2)|j]+=matrix2[(k<<2)|j];
                        continue;
                    }
                    if(matrix2[(k<<2)|j]==1)
                    {
                        result[(i<<2)|j]+=matrix1[(i<<2)|k];
                        continue;
                    }
                    result[(i<<2)|j]+=matrix1[(i<<2)|k]*matrix2[(k<<2)|j];
                }
            }
        }
        return result;
    }

    /**
     * Returns a transposed copy of the matrix.
     */
    static final float[] transposed(float[] matrix)
    {
        int i,j;
        float[] result=new float[16];
        for(i=0;i<4;i++)
        {
            for(j=0;j<4;j++)
            {
                // Unlike transpose, this leaves the input unchanged and returns a new array.
                result[(j<<2)|i]=matrix[(i<<2)|j];
            }
        }
        return result;
    }

    /**
     * Returns the product of the matrix and a 4D vector as a new vector, skipping zero terms.
     */
    final static float[] multiplyVector(float[] matrix,float[] vector)
    {
        int i,j;
        float[] result=new float[4];
        for(i=0;i<4;i++)
        {
            for(j=0;j<4;j++)
            {
                // With the column-major layout, result component i is the dot product of column i
                // with the vector, which is the transpose of the matrix times the vector. Zero
                // factors are skipped as in concat.
                if(matrix[(i<<2)|j]==0||vector[j]==0)
                {
                    continue;
                }
                if(matrix[(i<<2)|j]==1)
                {
                    result[i]+=vector[j];
                    continue;
                }
                if(vector[j]==1)
                {
                    result[i]+=matrix[(i<<2)|j];
                    continue;
                }
                result[i]+=matrix[(i<<2)|j]*vector[j];
            }
        }
        return result;
    }
}
