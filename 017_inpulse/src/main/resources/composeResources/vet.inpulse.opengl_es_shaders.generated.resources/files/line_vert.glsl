#version 300 es
// One instance per segment p0-p1; the unit-square corner is stretched along the segment and
// widened to thickness pixels across it.
layout(location = 0) in vec2 corner;
layout(location = 1) in vec2 p0;
layout(location = 2) in uint c0;
layout(location = 3) in vec2 p1;
layout(location = 4) in uint c1;
layout(std140) uniform Constants {
    vec4 screen; // width, height, 0
};
vec4 unpackColor(uint c) {
    return vec4(float((c >> 24) & 255u), float((c >> 16) & 255u), float((c >> 8) & 255u), float(c & 255u)) / 255.0;
}
layout(std140) uniform LineUniform {
    mat4 mat;
    float thickness;
    uint color;
    uint flags; // 2: color per point, 4: no caps
};
out vec4 vColor;
void main() {
    vec4 a = mat * vec4(p0, 0.0, 1.0);
    vec4 b = mat * vec4(p1, 0.0, 1.0);
    vec2 pa = a.xy / a.w * screen.xy * 0.5;
    vec2 pb = b.xy / b.w * screen.xy * 0.5;
    vec2 dir = pb - pa;
    float len = length(dir);
    dir = len > 0.0 ? dir / len : vec2(1.0, 0.0);
    vec2 normal = vec2(-dir.y, dir.x);
    float cap = (flags & 4u) != 0u ? 0.0 : thickness * 0.5;
    vec2 p = mix(pa - dir * cap, pb + dir * cap, corner.x) + normal * (corner.y - 0.5) * thickness;
    gl_Position = vec4(p / (screen.xy * 0.5), 0.0, 1.0);
    vColor = (flags & 2u) != 0u ? unpackColor(corner.x < 0.5 ? c0 : c1) : unpackColor(color);
}
