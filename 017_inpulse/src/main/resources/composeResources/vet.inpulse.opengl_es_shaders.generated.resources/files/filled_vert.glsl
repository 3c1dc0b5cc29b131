#version 300 es
// Triangle strip alternating each sample value with the zero baseline, x = firstX + sample.
layout(location = 0) in float value;
layout(std140) uniform Constants {
    vec4 screen; // width, height, 0
};
vec4 unpackColor(uint c) {
    return vec4(float((c >> 24) & 255u), float((c >> 16) & 255u), float((c >> 8) & 255u), float(c & 255u)) / 255.0;
}
layout(std140) uniform FilledUniform {
    mat4 mat;
    uint colorMin;
    uint colorMax;
    float valueMin;
    float valueMax;
    float firstX;
};
out vec4 vColor;
void main() {
    float x = firstX + float(gl_VertexID / 2);
    gl_Position = mat * vec4(x, value, 0.0, 1.0);
    float t = clamp((value - valueMin) / (valueMax - valueMin), 0.0, 1.0);
    vColor = mix(unpackColor(colorMin), unpackColor(colorMax), t);
}
