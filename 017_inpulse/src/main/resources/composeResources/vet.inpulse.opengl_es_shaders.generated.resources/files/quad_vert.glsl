#version 300 es
// One instance per rectangle (x, y, width, height) in the space of mat.
layout(location = 0) in vec2 corner;
layout(location = 1) in vec2 position;
layout(location = 2) in vec2 size;
layout(location = 3) in uint color;
layout(location = 4) in float radius;
layout(std140) uniform Constants {
    vec4 screen; // width, height, 0
};
vec4 unpackColor(uint c) {
    return vec4(float((c >> 24) & 255u), float((c >> 16) & 255u), float((c >> 8) & 255u), float(c & 255u)) / 255.0;
}
layout(std140) uniform RectUniform {
    mat4 mat;
};
out vec4 vColor;
void main() {
    gl_Position = mat * vec4(position + corner * size, 0.0, 1.0);
    vColor = unpackColor(color);
}
