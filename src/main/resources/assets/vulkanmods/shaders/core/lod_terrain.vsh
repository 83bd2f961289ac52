#version 450
// LOD terrain: tile-local positions (x and z in samples, y in blocks) scaled by the tile level
// (TextureMat[0][0]) and placed relative to the camera by ModelOffset.
layout(std140) uniform Projection { mat4 ProjMat; };
layout(std140) uniform DynamicTransforms { mat4 ModelViewMat; vec4 ColorModulator; vec3 ModelOffset; mat4 TextureMat; };

layout(location = 0) in ivec4 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec4 Tint;
layout(location = 3) in vec4 Sprite;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec4 tint;
layout(location = 2) flat out vec4 sprite;
layout(location = 3) out vec3 localPos;
layout(location = 4) out vec3 viewPos;

void main() {
    float scale = TextureMat[0][0];
    localPos = vec3(float(Position.x) * scale, float(Position.y), float(Position.z) * scale);
    viewPos = localPos + ModelOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(viewPos, 1.0);
    vertexColor = Color;
    tint = Tint;
    sprite = Sprite;
}
