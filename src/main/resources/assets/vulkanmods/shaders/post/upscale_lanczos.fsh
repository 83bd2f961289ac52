#version 450
// Lanczos-2 upscale: a 4x4 windowed-sinc filter around the source texel.
uniform sampler2D InSampler;
layout(location = 0) in vec2 texCoord;
layout(location = 0) out vec4 fragColor;

float lanczos(float x) {
    x = abs(x);
    if (x < 1e-4) return 1.0;
    if (x >= 2.0) return 0.0;
    float a = 3.14159265 * x;
    return 2.0 * sin(a) * sin(a * 0.5) / (a * a);
}

void main() {
    vec2 size = vec2(textureSize(InSampler, 0));
    vec2 p = texCoord * size - 0.5, f = fract(p), base = floor(p) - 0.5;
    vec3 c = vec3(0.0);
    float sum = 0.0;
    for (int j = -1; j <= 2; j++)
        for (int i = -1; i <= 2; i++) {
            float w = lanczos(float(i) - f.x) * lanczos(float(j) - f.y);
            c += texture(InSampler, (base + vec2(i, j) + 1.0) / size).rgb * w;
            sum += w;
        }
    fragColor = vec4(clamp(c / sum, 0.0, 1.0), 1.0);
}
