#version 300 es
// Four strip vertices covering the grid rectangle (x, y, sizeX, sizeY); no vertex attributes.
layout(std140) uniform Constants {
    vec4 screen; // width, height, 0
};
vec4 unpackColor(uint c) {
    return vec4(float((c >> 24) & 255u), float((c >> 16) & 255u), float((c >> 8) & 255u), float(c & 255u)) / 255.0;
}
layout(std140) uniform GridUniform {
    mat4 mat;
    float x;
    float y;
    float sizeX;
    float sizeY;
    float div;
    float thickness;
    uint divColor;
    uint majorColor;
    uint background;
};
out vec2 local;
void main() {
    vec2 corner = vec2(float(gl_VertexID & 1), float(gl_VertexID >> 1));
    local = corner * vec2(sizeX, sizeY);
    gl_Position = mat * vec4(vec2(x, y) + local, 0.0, 1.0);
}
