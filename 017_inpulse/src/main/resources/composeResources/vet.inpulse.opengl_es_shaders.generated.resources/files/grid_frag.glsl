#version 300 es
precision highp float;
// A line every div units, every fifth one in the major color, over the background color.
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
in vec2 local;
out vec4 fragColor;
void main() {
    vec2 cell = local / div;
    vec2 distance = abs(cell - round(cell)) * div;
    vec2 onLine = step(distance, vec2(thickness * 0.5));
    vec2 major = onLine * step(abs(mod(round(cell), 5.0)), vec2(0.5));
    vec4 color = unpackColor(background);
    if (onLine.x + onLine.y > 0.0) color = unpackColor(divColor);
    if (major.x + major.y > 0.0) color = unpackColor(majorColor);
    fragColor = color;
}
