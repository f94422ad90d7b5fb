# Stand-in for YouTube, which these machines can't reach: a yt-dlp extractor plugin over the small
# catalog beside it (catalog/catalog.json and one short audio file per entry), whose files the YoutubeDL
# stand-in serves at CATALOG_MEDIA_URL. yt-dlp loads it from PYTHONPATH ahead of its own extractors and does
# the rest (format selection, -g, downloads).
import json
import os

from yt_dlp.extractor.common import InfoExtractor, SearchInfoExtractor
from yt_dlp.utils import ExtractorError

CATALOG_DIR = os.path.join(os.path.dirname(__file__), 'catalog')
EXTENSIONS = ('m4a', 'webm')


def load_catalog():
    with open(os.path.join(CATALOG_DIR, 'catalog.json'), encoding='utf-8') as f:
        return json.load(f)


class CatalogSearchIE(SearchInfoExtractor):
    _SEARCH_KEY = 'ytsearch'

    def _search_results(self, query):
        query = query.lower()
        for entry in load_catalog():
            if query in entry['title'].lower() or query in entry['uploader'].lower():
                yield self.url_result(
                    f'https://www.youtube.com/watch?v={entry["id"]}', CatalogVideoIE, entry['id'], entry['title'],
                    uploader=entry['uploader'], duration=entry['duration'])


class CatalogVideoIE(InfoExtractor):
    _VALID_URL = r'https?://(?:www\.)?youtube\.com/watch\?v=(?P<id>[0-9A-Za-z_-]+)'

    def _real_extract(self, url):
        video_id = self._match_id(url)
        entry = next((e for e in load_catalog() if e['id'] == video_id), None)
        if entry is None:
            raise ExtractorError('Video unavailable', expected=True)
        formats = []
        for ext in EXTENSIONS:
            path = os.path.join(CATALOG_DIR, f'{video_id}.{ext}')
            if os.path.exists(path):
                formats.append({
                    'format_id': ext, 'ext': ext, 'url': f'{os.environ["CATALOG_MEDIA_URL"]}{video_id}.{ext}',
                    'vcodec': 'none', 'acodec': 'opus' if ext == 'webm' else 'mp4a.40.2',
                })
        return {**entry, 'webpage_url': url, 'formats': formats}
