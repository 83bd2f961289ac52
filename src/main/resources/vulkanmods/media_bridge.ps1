# vulkanmods media bridge (MediaBridge.java): reports the system's current media session as one
# JSON line on stdout twice a second and runs the commands read from stdin (toggle, next, prev).
# The folder given as the argument gets cover.png (64x64) when "art" is true.
param([string]$dir)
$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false
Add-Type -AssemblyName System.Runtime.WindowsRuntime, System.Drawing
$null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType=WindowsRuntime]
$null = [Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType=WindowsRuntime]
$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1

# Waits for a WinRT async operation and returns its result.
function Await($op, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($op))
    $task.Wait() | Out-Null
    $task.Result
}

# Scales the session's thumbnail to 64x64 and writes it as cover.png; $false when there is none.
function Save-Cover($thumb) {
    if ($null -eq $thumb) { return $false }
    try {
        $ras = Await ($thumb.OpenReadAsync()) ([Windows.Storage.Streams.IRandomAccessStreamWithContentType])
        $src = [System.Drawing.Image]::FromStream([System.IO.WindowsRuntimeStreamExtensions]::AsStreamForRead($ras))
        $bmp = New-Object System.Drawing.Bitmap 64, 64
        $g = [System.Drawing.Graphics]::FromImage($bmp)
        $g.DrawImage($src, 0, 0, 64, 64)
        $g.Dispose(); $src.Dispose()
        $bmp.Save((Join-Path $dir 'cover.png'), [System.Drawing.Imaging.ImageFormat]::Png)
        $bmp.Dispose()
        return $true
    } catch { return $false }
}

$manager = Await ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) `
    ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])
$stdin = New-Object System.IO.StreamReader ([Console]::OpenStandardInput())
$line = $stdin.ReadLineAsync()
$key = $null
$art = $false
while ($true) {
    if ($line.IsCompleted) {
        $cmd = $line.Result
        if ($null -eq $cmd) { break } # stdin closed: the mod stopped the bridge
        $session = $manager.GetCurrentSession()
        if ($session) {
            try {
                switch ($cmd.Trim()) {
                    'toggle' { $null = Await ($session.TryTogglePlayPauseAsync()) ([bool]) }
                    'next' { $null = Await ($session.TrySkipNextAsync()) ([bool]) }
                    'prev' { $null = Await ($session.TrySkipPreviousAsync()) ([bool]) }
                }
            } catch { }
        }
        $line = $stdin.ReadLineAsync()
    }
    $out = @{ ok = $false }
    try {
        $session = $manager.GetCurrentSession()
        if ($session) {
            $media = Await ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
            $play = $session.GetPlaybackInfo()
            $time = $session.GetTimelineProperties()
            $playing = $play.PlaybackStatus.ToString() -eq 'Playing'
            $pos = $time.Position.TotalSeconds
            # The session reports the position as of its last update; bring it up to now.
            if ($playing -and $time.EndTime.Ticks -gt 0) { $pos += ([DateTimeOffset]::Now - $time.LastUpdatedTime).TotalSeconds }
            $k = "$($session.SourceAppUserModelId)|$($media.Title)|$($media.Artist)|$($media.AlbumTitle)"
            if ($k -ne $key) { $key = $k; $art = Save-Cover $media.Thumbnail }
            $out = @{
                ok = $true; app = $session.SourceAppUserModelId; title = $media.Title; artist = $media.Artist
                album = $media.AlbumTitle; status = $play.PlaybackStatus.ToString(); pos = $pos
                dur = ($time.EndTime - $time.StartTime).TotalSeconds; art = $art; key = $key
                next = $play.Controls.IsNextEnabled; prev = $play.Controls.IsPreviousEnabled
                seek = $play.Controls.IsPlaybackPositionEnabled
            }
        }
    } catch { }
    [Console]::Out.WriteLine(($out | ConvertTo-Json -Compress))
    $null = $line.Wait(500)
}
