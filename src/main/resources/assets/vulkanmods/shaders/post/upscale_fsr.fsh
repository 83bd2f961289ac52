#version 450
// FSR 1.0 style: bilinear upscale of the low-resolution world, then contrast-adaptive sharpening.
uniform sampler2D InSampler;
layout(location = 0) in vec2 texCoord;
layout(location = 0) out vec4 fragColor;

void main() {
    vec2 px = 1.0 / vec2(textureSize(InSampler, 0));
    vec3 c = texture(InSampler, texCoord).rgb;
    vec3 n = texture(InSampler, texCoord - vec2(0.0, px.y)).rgb, s = texture(InSampler, texCoord + vec2(0.0, px.y)).rgb;
    vec3 w = texture(InSampler, texCoord - vec2(px.x, 0.0)).rgb, e = texture(InSampler, texCoord + vec2(px.x, 0.0)).rgb;
    vec3 lo = min(c, min(min(n, s), min(w, e))), hi = max(c, max(max(n, s), max(w, e)));
    vec3 k = -0.2 * sqrt(clamp(min(lo, 1.0 - hi) / max(hi, 1e-4), 0.0, 1.0));
    fragColor = vec4(clamp((c + (n + s + w + e) * k) / (1.0 + 4.0 * k), 0.0, 1.0), 1.0);
}
