#version 450
// LOD terrain: the face's atlas sprite repeated per block and tinted near the camera, its
// average colour farther out. With LOD_MASK, cells of the tile whose chunks vanilla already
// draws are discarded (a 16x16 grid, 24 cells per TextureMat slot).
uniform sampler2D Sampler0;
layout(std140) uniform DynamicTransforms { mat4 ModelViewMat; vec4 ColorModulator; vec3 ModelOffset; mat4 TextureMat; };

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec4 tint;
layout(location = 2) flat in vec4 sprite;
layout(location = 3) in vec3 localPos;
layout(location = 4) in vec3 viewPos;

layout(location = 0) out vec4 fragColor;

void main() {
#ifdef LOD_MASK
    // ColorModulator.a is the vanilla range in blocks; negative turns the mask off.
    if (ColorModulator.a > 0.0) {
        ivec2 cell = clamp(ivec2(floor(localPos.xz / (2.0 * TextureMat[0][0]))), ivec2(0), ivec2(15));
        int b = cell.x + cell.y * 16, k = b / 24;
        k += k < 9 ? 1 : 2; // slots 1-9, 11, 12
        if (((int(TextureMat[k / 4][k % 4]) >> (b % 24)) & 1) != 0) discard;
    }
#endif
    // Tint alpha marks the face axis: tops 0, north-south walls 0.5, east-west walls 1.
    vec2 f = tint.a < 0.25 ? localPos.xz : tint.a < 0.75 ? vec2(localPos.x, -localPos.y) : vec2(localPos.z, -localPos.y);
    vec3 near = texture(Sampler0, sprite.xy + fract(f) * sprite.zw).rgb * tint.rgb;
    vec3 rgb = mix(near, vertexColor.rgb, smoothstep(64.0, 256.0, length(viewPos)));
    fragColor = vec4(rgb * ColorModulator.rgb, 1.0);
}
