#version 450
// Bicubic (Catmull-Rom, 16 taps) upscale with a light unsharp mask.
uniform sampler2D InSampler;
layout(location = 0) in vec2 texCoord;
layout(location = 0) out vec4 fragColor;

vec4 cubic(float t) {
    float t2 = t * t, t3 = t2 * t;
    return vec4(-0.5 * t3 + t2 - 0.5 * t, 1.5 * t3 - 2.5 * t2 + 1.0, -1.5 * t3 + 2.0 * t2 + 0.5 * t, 0.5 * t3 - 0.5 * t2);
}

void main() {
    vec2 size = vec2(textureSize(InSampler, 0));
    vec2 p = texCoord * size - 0.5, f = fract(p), base = floor(p) - 0.5;
    vec4 wx = cubic(f.x), wy = cubic(f.y);
    vec3 c = vec3(0.0);
    for (int j = 0; j < 4; j++)
        for (int i = 0; i < 4; i++)
            c += texture(InSampler, (base + vec2(i, j)) / size).rgb * wx[i] * wy[j];
    vec3 blur = texture(InSampler, texCoord).rgb;
    fragColor = vec4(clamp(c + 0.25 * (c - blur), 0.0, 1.0), 1.0);
}
