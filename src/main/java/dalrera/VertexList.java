package dalrera;

// Fixed-size list of vertices with a count of the ones in use.
final class VertexList {
    StateBuffer[] vertices;
    int count;

    VertexList() {
        this(4);
    }

    VertexList(int maxVertices) {
        // The list starts full; callers set count before filling it.
        this.count = maxVertices;
        this.vertices = new StateBuffer[maxVertices];
        for (int i = 0; i < this.vertices.length; i++) {
            this.vertices[i] = new StateBuffer();
        }
    }

}
